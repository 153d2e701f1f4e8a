// Stand-in for the app's backend server (not available): a small HTTP server with in-memory state.
// It keeps accounts (anonymous, or linked to a Google account through the ID token "google:<email>"
// of the sign-in stand-in) with their user tokens, balances, owned items, claimed rewards and
// invitations, and serves the catalogue, its images, the wallpaper packages (written by
// PackageWriter at the item's current version, refused for items not owned) and a weather answer.
// A store purchase is verified with the billing stand-in (same process): its purchase token must be
// paid and not yet consumed there. Errors are a non-2xx answer with {"errors":{"code":N}}.
// Start: mvn -q test-compile exec:exec@start -Dstart.main=backend.BackendServer [-Dstart.args=DATA_DIR]
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import billing.BillingService;

public class BackendServer {

    public static final int PORT = 8080;
    static final int PAGE_SIZE = 20;
    static final int START_CREDITS = 100;
    static final int CONNECT_BONUS = 50;
    static final String[] SKUS = {"credits_100", "credits_250", "credits_600", "credits_1500"};
    static final int[] SKU_CREDITS = {100, 250, 600, 1500};
    /** Reward key: amount, seconds to wait after a claim, and whether it can be claimed once only. */
    static final Object[][] REWARDS = {{"watchVideo", 5, 300L, false}, {"shareUs", 10, 0L, true},
            {"followOnInstagram", 10, 0L, true}, {"invite", 50, 0L, false}, {"revisiting", 20, 86400L, false}};
    /** Voucher code: credits it adds, and the item it gives (or null). */
    static final Object[][] VOUCHERS = {{"WELCOME100", 100, null}, {"FREEMEADOW", 0, "5f0c00000000000000000004"}};

    static class Account {
        String token;
        String email;
        int credits = START_CREDITS;
        final Set<String> owned = new LinkedHashSet<>();
        final Map<String, Long> claims = new HashMap<>();
        final Set<String> vouchers = new HashSet<>();
        final Set<String> sentInvites = new HashSet<>();
        final Map<String, String> receipts = new HashMap<>();
        int acceptedInvites;
    }

    private static class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code) {
            this.status = status;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final Catalogue catalogue;
    private final String baseUrl;
    private final Map<String, Account> accounts = new HashMap<>();

    public BackendServer(int port, File dataDir) throws IOException {
        catalogue = new Catalogue(dataDir);
        baseUrl = "http://127.0.0.1:" + port + "/";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 && !args[0].isEmpty() ? args[0] : "target/backend-data");
        new BackendServer(PORT, dataDir).start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + PORT + "/ (data in " + dataDir + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                JsonObject body = body(exchange);
                Object answer;
                synchronized (this) {
                    answer = api(exchange, path.substring(5), query, body);
                }
                send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/content/")) {
                String[] parts = path.substring(9).split("/");
                Catalogue.Item item = catalogue.find(parts[0]);
                String kind = parts.length == 2 ? parts[1].replace(".png", "") : "";
                if (item == null || !Arrays.asList(Catalogue.IMAGE_KINDS).contains(kind)) throw new Failure(404, 45);
                send(exchange, 200, "image/png", Catalogue.image(item.color, kind));
            } else if (path.startsWith("/packages/")) {
                byte[] zip;
                synchronized (this) {
                    zip = packageZip(exchange, path.substring(10));
                }
                send(exchange, 200, "application/zip", zip);
            } else if (path.equals("/weather")) {
                send(exchange, 200, "application/json", gson.toJson(weather(query)).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new Failure(404, 0);
            }
        } catch (Failure f) {
            Map<String, Object> errors = new HashMap<>();
            errors.put("code", f.code);
            send(exchange, f.status, "application/json",
                    gson.toJson(map("errors", errors)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"errors\":{\"code\":0}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object api(HttpExchange exchange, String path, Map<String, String> q, JsonObject body) throws Failure, IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.startsWith("account/") && post && !path.equals("account/providers")) {
            return accountAction(exchange, path.substring(8), string(body, "token"));
        }
        switch (path) {
            case "app/version":
                return map("appversion", catalogue.version("app", 3043));
            case "discounts":
                return map("discounts", new Object[]{map("id", "d1", "inapp", SKUS[2], "enabled", true,
                        "dialogimage", baseUrl + "content/" + catalogue.items.get(0).id + "/wide.png",
                        "image", baseUrl + "content/" + catalogue.items.get(0).id + "/square.png",
                        "title", "Sale", "body", "600 credits at a lower price",
                        "dialogbuytext", "Buy", "dialogclosetext", "Close")});
            case "skus": {
                List<Object> skus = new ArrayList<>();
                for (int i = 0; i < SKUS.length; i++) skus.add(map("sku", SKUS[i], "credits", SKU_CREDITS[i]));
                return map("skus", skus);
            }
            case "prirevos":
                return details(q.get("ids"));
            case "prirevos/search":
                return search(q, optionalAccount(exchange));
        }
        Account account = account(exchange);
        switch (path) {
            case "account/providers":
                return map("providers", account.email == null ? new String[0] : new String[]{"google"});
            case "credits":
                return map("credits", account.credits);
            case "balances":
                return map("balances", map("invite", account.acceptedInvites));
            case "rewards":
                return map("rewards", rewards(account));
            case "rewards/claim":
                return claim(account, string(body, "sku"));
            case "owned":
                if (post) return buy(account, string(body, "prirevoId"));
                return ids(new ArrayList<>(account.owned));
            case "vouchers/redeem":
                return redeem(account, string(body, "code"));
            case "purchases/verify":
                return verify(account, string(body, "productId"), string(body, "payload"));
            case "purchases/consume":
                return consume(account, string(body, "sku"), string(body, "token"));
            case "invites":
                for (JsonElement id : body.getAsJsonArray("ids")) account.sentInvites.add(id.getAsString());
                return map("result", "ok");
        }
        if (path.startsWith("invites/") && path.endsWith("/validate")) {
            return validateInvite(account, path.substring(8, path.length() - 9));
        }
        if (path.startsWith("prirevos/") && path.endsWith("/source")) {
            Catalogue.Item item = owned(account, path.substring(9, path.length() - 7));
            return map("version", item.version(), "src", item.sourcePath());
        }
        throw new Failure(404, 0);
    }

    private Object accountAction(HttpExchange exchange, String action, String googleToken) throws Failure {
        String email = googleToken != null && googleToken.startsWith("google:") ? googleToken.substring(7) : null;
        if (googleToken != null && email == null) throw new Failure(401, 0);
        Account linked = email == null ? null : byEmail(email);
        Account account;
        int added = 0;
        switch (action) {
            case "create":
                account = linked != null ? linked : new Account();
                account.email = email;
                break;
            case "restore":
                if (linked == null) throw new Failure(404, 0);
                account = linked;
                break;
            case "connect":
                account = account(exchange);
                if (email == null) throw new Failure(400, 0);
                if (linked != null && linked != account) throw new Failure(409, 84);
                if (account.email == null) {
                    account.credits += CONNECT_BONUS;
                    added = CONNECT_BONUS;
                }
                account.email = email;
                break;
            case "replace":
                // The account this device uses takes over the Google account and what it held.
                account = account(exchange);
                if (email == null) throw new Failure(400, 0);
                if (linked != null && linked != account) {
                    account.credits += linked.credits;
                    account.owned.addAll(linked.owned);
                    accounts.remove(linked.token);
                }
                account.email = email;
                break;
            default:
                throw new Failure(404, 0);
        }
        if (account.token == null || "true".equals(exchange.getRequestHeaders().getFirst("X-Refresh-Token"))
                || action.equals("restore") || action.equals("create")) {
            accounts.remove(account.token);
            account.token = "u-" + UUID.randomUUID().toString().replace("-", "");
            accounts.put(account.token, account);
        }
        return map("usertoken", account.token, "credits", account.credits, "addedCredits", added);
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equals(account.email)) return account;
        }
        return null;
    }

    private Account optionalAccount(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : accounts.get(auth.replace("Bearer ", ""));
    }

    private Account account(HttpExchange exchange) throws Failure {
        Account account = optionalAccount(exchange);
        if (account == null) throw new Failure(401, 0);
        return account;
    }

    private Catalogue.Item owned(Account account, String id) throws Failure {
        Catalogue.Item item = catalogue.find(id);
        if (item == null) throw new Failure(404, 45);
        if (!account.owned.contains(id)) throw new Failure(403, 0);
        return item;
    }

    private Object details(String ids) throws Failure, IOException {
        List<Object> items = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Catalogue.Item item = catalogue.find(id);
            if (item != null) items.add(item.toJson());
        }
        if (items.isEmpty()) throw new Failure(404, 45);
        return map("smartfaces", items);
    }

    /** Collections (paged by 20), search by text and by tags. An empty answer is error 45. */
    private Object search(Map<String, String> q, Account account) throws Failure {
        List<Catalogue.Item> found = new ArrayList<>();
        String collection = q.get("collection");
        String filter = q.get("filter");
        String tags = q.get("tags");
        for (Catalogue.Item item : catalogue.items) {
            boolean match = filter != null ? item.matches(filter)
                    : tags != null ? !java.util.Collections.disjoint(Arrays.asList(item.tags), Arrays.asList(tags.split(",")))
                    : !"owned".equals(collection) || account != null && account.owned.contains(item.id);
            if (match) found.add(item);
        }
        if ("popular".equals(collection)) found.sort(Comparator.comparingInt((Catalogue.Item i) -> -i.downloads));
        if ("latest".equals(collection)) found.sort(Comparator.comparing((Catalogue.Item i) -> i.dateCreated).reversed());
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int from = tags != null ? 0 : page * PAGE_SIZE;
        List<String> ids = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + PAGE_SIZE); i++) ids.add(found.get(i).id);
        if (ids.isEmpty()) throw new Failure(404, 45);
        return ids(ids);
    }

    private Object ids(List<String> ids) {
        List<Object> items = new ArrayList<>();
        for (String id : ids) items.add(map("id", id));
        return map("smartfaces", items);
    }

    private Object buy(Account account, String id) throws Failure {
        Catalogue.Item item = catalogue.find(id);
        if (item == null) throw new Failure(404, 45);
        if (!account.owned.contains(id)) {
            if (account.credits < item.price) throw new Failure(402, 74);
            account.credits -= item.price;
            account.owned.add(id);
        }
        return map("prirevoId", id, "credits", account.credits);
    }

    private Map<String, Object> rewards(Account account) {
        Map<String, Object> rewards = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (Object[] rule : REWARDS) {
            Long claimed = account.claims.get(rule[0]);
            boolean used = claimed != null && (Boolean) rule[3];
            long left = claimed == null ? 0 : Math.max(0, (claimed + (Long) rule[2] * 1000 - now + 999) / 1000);
            rewards.put((String) rule[0], map("rewardAmount", used ? 0 : rule[1], "secondsLeftUntilValid", left));
        }
        return rewards;
    }

    private Object claim(Account account, String key) throws Failure {
        @SuppressWarnings("unchecked")
        Map<String, Object> reward = (Map<String, Object>) rewards(account).get(key);
        if (reward == null) throw new Failure(404, 0);
        int amount = (Integer) reward.get("rewardAmount");
        if (amount == 0 || (Long) reward.get("secondsLeftUntilValid") > 0) throw new Failure(409, 0);
        account.claims.put(key, System.currentTimeMillis());
        account.credits += amount;
        return map("credits", account.credits, "incValue", amount);
    }

    private Object redeem(Account account, String code) throws Failure {
        for (Object[] voucher : VOUCHERS) {
            if (voucher[0].equals(code)) {
                if (!account.vouchers.add(code)) throw new Failure(409, 76);
                account.credits += (Integer) voucher[1];
                if (voucher[2] != null) account.owned.add((String) voucher[2]);
                return map("credits", account.credits, "addedCredits", voucher[1], "smartfaceid", voucher[2],
                        "message", "Voucher " + code + " redeemed");
            }
        }
        throw new Failure(404, 75);
    }

    /** The store's purchase data must name the product and a purchase the store has been paid for and not consumed. */
    private Object verify(Account account, String productId, String payload) throws Failure {
        if (!Arrays.asList(SKUS).contains(productId)) throw new Failure(400, 0);
        try {
            JsonObject purchase = JsonParser.parseString(payload).getAsJsonObject();
            if (!productId.equals(purchase.get("productId").getAsString())
                    || !productId.equals(BillingService.ownedSku(purchase.get("purchaseToken").getAsString()))) {
                throw new Failure(400, 0);
            }
        } catch (RuntimeException e) {
            throw new Failure(400, 0);
        }
        String token = "r-" + UUID.randomUUID();
        account.receipts.put(token, productId);
        return map("receipt", map("token", token, "sku", productId));
    }

    private Object consume(Account account, String sku, String token) throws Failure {
        if (sku == null || !sku.equals(account.receipts.get(token))) throw new Failure(400, 0);
        account.receipts.remove(token);
        int added = SKU_CREDITS[Arrays.asList(SKUS).indexOf(sku)];
        account.credits += added;
        return map("credits", account.credits, "addedCredits", added);
    }

    private Object validateInvite(Account account, String code) throws Failure {
        for (Account sender : accounts.values()) {
            if (sender != account && sender.sentInvites.remove(code)) {
                sender.acceptedInvites++;
                return map("result", "ok");
            }
        }
        throw new Failure(404, 0);
    }

    /** src is an item's source path: prirevo/ID/src/ID_vVERSION.zip. */
    private byte[] packageZip(HttpExchange exchange, String src) throws Failure, IOException {
        Account account = account(exchange);
        String[] parts = src.split("/");
        Catalogue.Item item = parts.length == 4 ? catalogue.find(parts[1]) : null;
        if (item == null || !item.sourcePath().equals(src)) throw new Failure(404, 0);
        owned(account, item.id);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        PackageWriter.writeZip(catalogue.writeSources(item), zip);
        return zip.toByteArray();
    }

    /** A made-up but steady weather for a place: colder and snowier towards the poles. */
    private Object weather(Map<String, String> q) {
        double lat = Double.parseDouble(q.getOrDefault("lat", "0"));
        double lon = Double.parseDouble(q.getOrDefault("lon", "0"));
        double celsius = 30 - Math.abs(lat) * 0.6;
        double temp = "imperial".equals(q.get("units")) ? celsius * 9 / 5 + 32 : celsius;
        int id = Math.abs(lat) > 60 ? 600 : Math.abs(lat) < 15 ? 500 : 800;
        return map("weather", new Object[]{map("id", id)},
                "main", map("temp", temp, "humidity", 40 + (int) Math.abs(lon) % 50),
                "wind", map("speed", Math.abs(lat + lon) % 10));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
