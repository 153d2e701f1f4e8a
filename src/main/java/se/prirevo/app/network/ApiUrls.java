/*
 * Builds the relative paths, query strings and JSON request bodies for the backend, grouped per
 * endpoint in static nested classes that hold no state. Every body goes through one helper that
 * turns key and value pairs into a JSON object string. Path segments and comma-joined lists pass
 * through Uri.encode. The only shared state is the content host that init reads.
 */
package se.prirevo.app.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import se.prirevo.app.R;

/**
 * The backend's paths and request bodies. Paths are relative to the API base (the api_base_url
 * setting), which RequestHelper puts in front; image paths go under the content_host setting.
 */
public class ApiUrls {

    /**
     * Empty until init has run; getContentUrl only prefixes it and adds no separator, so the
     * setting or the path must carry the slash.
     */
    private static String contentHost = "";

    /** Reads the content host setting; RequestHelper calls it before each request. */
    static void init(Context context) {
        contentHost = context.getString(R.string.content_host);
    }

    public static String getContentUrl(String path) {
        return contentHost + path;
    }

    private static String body(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Null values become JSONObject.NULL, so a null argument is sent as an explicit
                // JSON null rather than left out.
                json.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite number, for example; callers get that as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    public static class AccountUrls {
        public static String getCreateUrl() { return "account/create"; }
        public static String getConnectUrl() { return "account/connect"; }
        public static String getRestoreUrl() { return "account/restore"; }
        public static String getReplaceUrl() { return "account/replace"; }
        /**
         * The body holds the Google ID token under the key token.
         */
        public static String buildBody(String googleIdToken) { return body("token", googleIdToken); }
    }

    public static class ProvidersUrls {
        public static String getUrl() { return "account/providers"; }
    }

    public static class AppVersionUrls {
        public static String getUrl() { return "app/version"; }
    }

    public static class DiscountUrls {
        public static String getUrl() { return "discounts"; }
    }

    public static class OwnedUrls {
        public static String getUrl() { return "owned"; }
    }

    public static class OwnedPrirevoUrls {
        /**
         * The same path as OwnedUrls; the body naming one prirevo is what sets these requests
         * apart.
         */
        public static String getUrl() { return "owned"; }
        public static String buildBody(String prireVoId) { return body("prirevoId", prireVoId); }
    }

    public static class SkuUrls {
        public static String getUrl() { return "skus"; }
    }

    public static class FreeleechUrls {
        public static String getUrl() { return "rewards/claim"; }
        /**
         * currentValue is a long, sent as a JSON number.
         */
        public static String buildBody(String sku, long currentValue) { return body("sku", sku, "currentValue", currentValue); }
    }

    public static class FreeleechListUrls {
        public static String getUrl() { return "rewards"; }
    }

    public static class CreditsUrls {
        public static String getUrl() { return "credits"; }
    }

    public static class BalanceUrls {
        public static String getUrl() { return "balances"; }
    }

    public static class CreditConsumeUrls {
        public static String getUrl() { return "purchases/consume"; }
        public static String buildBody(String sku, String token) { return body("sku", sku, "token", token); }
    }

    public static class CreditPurchaseUrls {
        public static String getUrl() { return "purchases/verify"; }
        public static String buildBody(String productId, String payload) { return body("productId", productId, "payload", payload); }
    }

    public static class VoucherUrls {
        public static String getUrl() { return "vouchers/redeem"; }
        public static String buildBody(String code) { return body("code", code); }
    }

    public static class InviteUrls {
        public static String getUrl() { return "invites"; }
        /**
         * The code is encoded as one path segment, so a slash or space in it cannot change the
         * path: code "a b" gives invites/a%20b/validate.
         */
        public static String getInviteUrl(String code) { return "invites/" + Uri.encode(code) + "/validate"; }
        public static String buildBody(String code) { return body("code", code); }
        /**
         * The ids go as a JSON array under ids, in the given order.
         */
        public static String buildInviteIdsBody(String[] ids) { return body("ids", new JSONArray(Arrays.asList(ids))); }
    }

    public static class PrirevoDetailsUrls {
        public static String getUrl(List<String> ids) {
            // Uri.encode runs on the joined list, so the commas are encoded too: ids x and y give
            // prirevos?ids=x%2Cy.
            return "prirevos?ids=" + Uri.encode(TextUtils.join(",", ids));
        }
    }

    public static class PagedSearchUrls {
        public static String getUrl(String collectionId, String filter, int page) {
            // Uri.Builder encodes each query value, and a null collection or filter is left out:
            // filter "new" with page 2 gives prirevos/search?filter=new&page=2.
            Uri.Builder uri = new Uri.Builder().path("prirevos/search");
            if (collectionId != null) uri.appendQueryParameter("collection", collectionId);
            if (filter != null) uri.appendQueryParameter("filter", filter);
            return uri.appendQueryParameter("page", String.valueOf(page)).build().toString();
        }
    }

    public static class TagSearchUrls {
        public static String getUrl(String[] tags) {
            // The tags are joined with commas before encoding, as with the id list.
            return "prirevos/search?tags=" + Uri.encode(TextUtils.join(",", tags));
        }
    }

    public static class PrirevoSourceUrls {
        /**
         * The id is encoded as a single path segment.
         */
        public static String getUrl(String prireVoId) { return "prirevos/" + Uri.encode(prireVoId) + "/source"; }
    }
}
