/*
 * Wraps the app's server calls (catalogue, credits, purchases, vouchers, invites and accounts) so
 * that each one sends its request through RequestHelper, parses the JSON reply and turns every
 * failure into a RequestErrorResult. Most request methods start an AsyncTask on the shared thread
 * pool. Its doInBackground does the network and parsing work off the main thread, and its
 * onPostExecute hands the outcome to the caller's listener on the main thread. Account actions run
 * on a plain thread that posts its result to the main looper. The fetch...Ids methods and
 * fetchPromos block the calling thread and return a ListResponse instead. Throughout the class a
 * null error means success, and a CancellationException from a request becomes CANCELED.
 */
package se.prirevo.app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.prirevo.app.list.BasePrireVoAdapter;
import se.prirevo.app.model.InAppDialog;
import se.prirevo.app.model.Reward;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.DownloadResultListener;
import se.prirevo.app.util.Logger;
import se.prirevo.engine.utils.PreferenceUtils;

/**
 * All members are static and the class holds no state of its own. Each async entry point builds
 * its URL and body through ApiUrls and starts a fresh task on AsyncTask.THREAD_POOL_EXECUTOR, so
 * several requests can run in parallel rather than queueing on the default serial executor.
 */
public class ServerHelper {

    /**
     * Delegates to RequestHelper.unlock; the only other caller in this class is the success path
     * of an account action.
     */
    public static void unlock() {
        RequestHelper.unlock();
    }

    /**
     * Cancels the requests in flight and holds new ones until an account action succeeds.
     */
    public static void clearSession() {
        // The true flag is the only difference from reset().
        RequestHelper.reset(true);
    }

    /**
     * Cancels the requests in flight; their callbacks get CANCELED.
     */
    public static void reset() {
        RequestHelper.reset(false);
    }

    /**
     * Loads the set of provider names; the outcome travels in a ProvidersResult, where exactly one
     * of providers and result is non-null.
     */
    private static class FetchProvidersTask extends AsyncTask<Context, Void, ProvidersResult> {

        private final ResultCallback<Set<String>> callback;

        FetchProvidersTask(ResultCallback<Set<String>> callback) {
            this.callback = callback;
        }

        @Override
        protected ProvidersResult doInBackground(Context... params) {
            try {
                String requestUrl = ApiUrls.ProvidersUrls.getUrl();
                String response = RequestHelper.sendRequest(params[0], requestUrl, null);
                // A reply without a "providers" array throws JSONException here and ends as
                // JSON_BAD_FORMAT.
                JSONArray providers = new JSONObject(response).getJSONArray("providers");
                Set<String> providersSet = new HashSet<>();
                for (int i = 0; i < providers.length(); i++) {
                    // The blank check trims but the stored value does not, so " a " is added as "
                    // a " and "   " is dropped. Repeated names collapse into one entry because the
                    // target is a HashSet.
                    if (!providers.getString(i).trim().isEmpty()) {
                        providersSet.add(providers.getString(i));
                    }
                }
                return new ProvidersResult(providersSet, null);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ProvidersResult(null, RequestErrorResult.JSON_BAD_FORMAT);
            } catch (HttpException e) {
                e.printStackTrace();
                return new ProvidersResult(null, RequestErrorResult.RESPONSE_NOT_OK);
            } catch (IOException e) {
                e.printStackTrace();
                return new ProvidersResult(null, RequestErrorResult.SERVER_CONNECTION);
            } catch (CancellationException e) {
                e.printStackTrace();
                return new ProvidersResult(null, RequestErrorResult.CANCELED);
            }
        }

        @Override
        protected void onPostExecute(ProvidersResult providersResult) {
            // Runs on the main thread; on failure the callback gets a null set together with the
            // error.
            callback.onResult(providersResult.providers, providersResult.result);
        }
    }

    /**
     * Reads one integer version from the server and carries it in a one-element list so it can
     * reuse ListResponse.
     */
    private static class FetchAppVersionTask extends AsyncTask<Context, Void, ListResponse<Integer>> {

        private final ResultCallback<Integer> callback;

        FetchAppVersionTask(ResultCallback<Integer> callback) {
            this.callback = callback;
        }

        @Override
        protected ListResponse<Integer> doInBackground(Context... params) {
            try {
                String requestUrl = ApiUrls.AppVersionUrls.getUrl();
                String response = RequestHelper.sendRequest(params[0], requestUrl, null, false);
                int version = new JSONObject(response).getInt("appversion");
                List<Integer> versionList = new ArrayList<>();
                versionList.add(version);
                return new ListResponse<>(versionList, null);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.JSON_BAD_FORMAT);
            } catch (HttpException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.RESPONSE_NOT_OK);
            } catch (IOException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.SERVER_CONNECTION);
            } catch (CancellationException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.CANCELED);
            }
        }

        @Override
        protected void onPostExecute(ListResponse<Integer> result) {
            // items is null on every error path, so a failed fetch reports 0 alongside the
            // non-null error; on success the single list element is used.
            int version = 0;
            if (result.items != null) {
                version = result.items.get(0);
            }
            callback.onResult(version, result.error);
        }
    }

    public static void fetchAppVersion(Context context, ResultCallback<Integer> callback) {
        FetchAppVersionTask task = new FetchAppVersionTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Fetches the discount dialogs, parsing them one entry at a time so that a single malformed
     * discount does not fail the whole list.
     */
    private static class FetchDiscountsTask extends AsyncTask<Context, Void, ListResponse<InAppDialog>> {

        private final ResultCallback<List<InAppDialog>> callback;

        FetchDiscountsTask(ResultCallback<List<InAppDialog>> callback) {
            this.callback = callback;
        }

        @Override
        protected ListResponse<InAppDialog> doInBackground(Context... params) {
            try {
                String discountUrl = ApiUrls.DiscountUrls.getUrl();
                String response = RequestHelper.sendRequest(params[0], discountUrl, null, false);
                JSONArray discounts = new JSONObject(response).getJSONArray("discounts");
                List<InAppDialog> newList = new ArrayList<>(discounts.length());
                for (int i = 0; i < discounts.length(); i++) {
                    // A bad entry is logged locally and to Crashlytics, then skipped. For example,
                    // with three entries where the second makes the InAppDialog constructor throw
                    // JSONException, the callback gets the other two and a null error.
                    try {
                        newList.add(new InAppDialog(discounts.getJSONObject(i)));
                    } catch (JSONException e) {
                        Logger.logError("failed to parse discount", e);
                        Crashlytics.logException(e);
                    }
                }
                return new ListResponse<>(newList, null);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.JSON_BAD_FORMAT);
            } catch (HttpException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.RESPONSE_NOT_OK);
            } catch (IOException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.SERVER_CONNECTION);
            } catch (CancellationException e) {
                e.printStackTrace();
                return new ListResponse<>(null, RequestErrorResult.CANCELED);
            }
        }

        @Override
        protected void onPostExecute(ListResponse<InAppDialog> response) {
            if (response.error != null) {
                callback.onResult(null, response.error);
                return;
            }
            callback.onResult(response.items, null);
        }

    }

    public static void fetchDiscounts(Context context, ResultCallback<List<InAppDialog>> callback) {
        FetchDiscountsTask task = new FetchDiscountsTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Fetches the ids of owned items and routes success and failure to separate ListCallback
     * methods.
     */
    private static class FetchPrireVoListTask extends AsyncTask<Context, String, IdListResult> {

        private final ListCallback callback;

        FetchPrireVoListTask(ListCallback callback) {
            this.callback = callback;
        }

        @Override
        protected IdListResult doInBackground(Context... params) {
            String url = ApiUrls.OwnedUrls.getUrl();
            // Starts as an empty list, so IdListResult never holds null ids even when the request
            // fails before parsing.
            List<String> ids = new ArrayList<>();
            RequestErrorResult errorResult = null;
            try {
                String response = RequestHelper.sendRequest(params[0], url, null);
                ids = IdParser.parse(response);
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return new IdListResult(ids, errorResult);
        }

        @Override
        protected void onPostExecute(IdListResult result) {
            // The error alone decides the branch; the empty list built on failure is never
            // delivered.
            if (result.result != null) {
                callback.onLoadError(result.result);
            } else {
                callback.onListLoaded(result.ids);
            }
        }
    }

    public static void fetchPrireVoList(Context context, ListCallback callback) {
        FetchPrireVoListTask task = new FetchPrireVoListTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Pairs the parsed SKU-to-credits map with an error; the map is never null, though it may be
     * partly filled when an error is set.
     */
    private static class SkuCreditsResult {

        Map<String, Integer> skuCredits;
        RequestErrorResult result;

        SkuCreditsResult(Map<String, Integer> skuCredits, RequestErrorResult result) {
            this.skuCredits = skuCredits;
            this.result = result;
        }
    }

    /**
     * Loads how many credits each store SKU grants, keeping the order in which the server lists
     * them.
     */
    private static class FetchSkuPricesTask extends AsyncTask<Context, Void, SkuCreditsResult> {

        private final String url;
        private final DownloadResultListener callback;

        FetchSkuPricesTask(String url, DownloadResultListener callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected SkuCreditsResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            // A LinkedHashMap keeps the order of the "skus" array. If a sku repeats, the later
            // value replaces the earlier one but the entry keeps its first position, so [a:5,
            // b:10, a:7] gives {a=7, b=10}.
            Map<String, Integer> skuCredits = new LinkedHashMap<>();
            try {
                String response = RequestHelper.sendRequest(params[0], url, null);
                JSONArray skus = new JSONObject(response).getJSONArray("skus");
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject priceInfo = skus.getJSONObject(i);
                    skuCredits.put(priceInfo.getString("sku"), priceInfo.getInt("credits"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return new SkuCreditsResult(skuCredits, errorResult);
        }

        @Override
        protected void onPostExecute(SkuCreditsResult result) {
            // A failure part-way through the array leaves a partial map, but only onRequestError
            // is called then, so listeners never see it.
            if (result.result == null) {
                callback.onSkuCreditsLoaded(result.skuCredits);
            } else {
                callback.onRequestError(result.result);
            }
        }

    }

    public static void fetchSkuPrices(Context context, DownloadResultListener callback) {
        String url = ApiUrls.SkuUrls.getUrl();
        FetchSkuPricesTask task = new FetchSkuPricesTask(url, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Carries the new credit total, the increment and the sku; on failure credits and incValue
     * stay -1.
     */
    private static class CreditUpdateResult {
        int credits;
        int incValue;
        String sku;
        RequestErrorResult result;

        CreditUpdateResult(int credits, int incValue, String sku,
                RequestErrorResult result) {
            this.credits = credits;
            this.incValue = incValue;
            this.sku = sku;
            this.result = result;
        }
    }

    /**
     * Asks the server to add free credits for a sku, sending the caller's current value, and
     * reports the new total and the increment.
     */
    private static class IncrementCreditsTask extends AsyncTask<Context, Void, CreditUpdateResult> {

        private final String url;
        private final String sku;
        private final long currentValue;
        private final ServerListener callback;
        private final boolean hideProgressDialog;

        IncrementCreditsTask(String url, String sku, long currentValue, ServerListener callback,
                boolean hideProgressDialog) {
            this.url = url;
            this.sku = sku;
            this.currentValue = currentValue;
            this.callback = callback;
            this.hideProgressDialog = hideProgressDialog;
        }

        @Override
        protected CreditUpdateResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            int incValue = -1;
            int credits = -1;
            try {
                // The current value and sku go into the request body built by ApiUrls, not into
                // the URL.
                String message = ApiUrls.FreeleechUrls.buildBody(sku, currentValue);
                String response = RequestHelper.sendRequest(params[0], url, message);
                JSONObject jsonObject = new JSONObject(response);
                // Any failure reading either field, not only a JSONException, is rethrown as
                // JSONException so the outer handler maps it to JSON_BAD_FORMAT. Success therefore
                // means both credits and incValue were read, and the -1 defaults never reach
                // onItemResult.
                try {
                    credits = jsonObject.getInt("credits");
                    incValue = jsonObject.getInt("incValue");
                } catch (Exception e) {
                    throw new JSONException("could not find expected in json");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            // sku is passed back on both paths, so the error callback also knows
            // which item the request was for.
            return new CreditUpdateResult(credits, incValue, sku, errorResult);
        }

        @Override
        protected void onPostExecute(CreditUpdateResult result) {
            // The task does not use hideProgressDialog itself; it passes the flag unchanged to
            // whichever listener method runs.
            if (result.result == null) {
                callback.onItemResult(result.credits, result.incValue, result.sku,
                        hideProgressDialog);
            } else {
                callback.onErrorDetail(result.result, result.sku, hideProgressDialog);
            }
        }

    }

    public static void incrementCredits(Context context, String sku, long currentValue,
            ServerListener callback, boolean hideProgressDialog) {
        String url = ApiUrls.FreeleechUrls.getUrl();
        IncrementCreditsTask task = new IncrementCreditsTask(url, sku, currentValue, callback,
                hideProgressDialog);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Holder for the rewards map and an error; the map is never null.
     */
    private static class PromoMapResult {
        Map<String, Reward> rewards;
        RequestErrorResult result;

        PromoMapResult(Map<String, Reward> rewards, RequestErrorResult result) {
            this.rewards = rewards;
            this.result = result;
        }
    }

    /**
     * Loads the map of rewards keyed by string and reports it through ServerListener.
     */
    private static class FetchPromoMapTask extends AsyncTask<Context, Void, PromoMapResult> {

        private final String url;
        private final ServerListener callback;

        FetchPromoMapTask(String url, ServerListener callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected PromoMapResult doInBackground(Context... params) {
            Map<String, Reward> rewards = new HashMap<>();
            RequestErrorResult errorResult = null;
            try {
                String response = RequestHelper.sendRequest(params[0], url, null);
                // The parser fills rewards in place. On failure the partial map is discarded and
                // onError is called instead.
                FreeleechParser.parse(rewards, response);
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return new PromoMapResult(rewards, errorResult);
        }

        @Override
        protected void onPostExecute(PromoMapResult result) {
            if (result.result == null) {
                callback.onRewardsLoaded(result.rewards);
            } else {
                callback.onError(result.result);
            }
        }

    }

    /**
     * executeOnExecutor returns the task itself, so unlike the other async entry points this one
     * hands the caller a handle on the running task.
     */
    public static AsyncTask fetchRewards(Context context, ServerListener callback) {
        String url = ApiUrls.FreeleechListUrls.getUrl();
        FetchPromoMapTask task = new FetchPromoMapTask(url, callback);
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Resolves the detail URL for the given ids and blocks the calling thread until sendRequest
     * returns and the reply is parsed.
     */
    public static ListResponse<PrireVoPromo> fetchPromos(Context context, List<String> ids) {
        String url = ApiUrls.PrirevoDetailsUrls.getUrl(ids);
        return parsePrireVoPromos(context, url);
    }

    /**
     * Credit count plus error; the count stays -1 on failure.
     */
    private static class CountResult {
        int count;
        RequestErrorResult result;

        CountResult(int count, RequestErrorResult result) {
            this.count = count;
            this.result = result;
        }
    }

    /**
     * Reads the current credit balance from the server.
     */
    private static class FetchCreditsTask extends AsyncTask<Context, Void, CountResult> {

        private final String url;
        private final RequestListener callback;
        private final boolean hideProgressDialog;

        FetchCreditsTask(String url, RequestListener callback, boolean hideProgressDialog) {
            this.url = url;
            this.callback = callback;
            this.hideProgressDialog = hideProgressDialog;
        }

        @Override
        protected CountResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            int credits = -1;
            try {
                String response = RequestHelper.sendRequest(params[0], url, null);
                JSONObject jsonObject = new JSONObject(response);
                // A reply without "credits" throws and becomes JSON_BAD_FORMAT, so
                // onCreditsFetched only ever gets a value the server sent.
                credits = jsonObject.getInt("credits");
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return new CountResult(credits, errorResult);
        }

        @Override
        protected void onPostExecute(CountResult result) {
            if (result.result == null) {
                callback.onCreditsFetched(result.count, hideProgressDialog);
            } else {
                callback.onFailure(result.result, hideProgressDialog);
            }
        }

    }

    public static void fetchCredits(Context context, RequestListener callback,
            boolean hideProgressDialog) {
        String url = ApiUrls.CreditsUrls.getUrl();
        FetchCreditsTask task = new FetchCreditsTask(url, callback, hideProgressDialog);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Immutable pair of new total and added credits, both -1 unless the server sent them.
     */
    private static class CreditsResult {

        final int credits;
        final int addedCredits;
        final RequestErrorResult result;

        CreditsResult(int credits, int addedCredits, RequestErrorResult result) {
            this.credits = credits;
            this.addedCredits = addedCredits;
            this.result = result;
        }
    }

    /**
     * Consumes a purchase token for a sku on the server and reports the resulting balance and the
     * credits added.
     */
    private static class PurchaseCreditsTask extends AsyncTask<Context, Void, CreditsResult> {

        private final String url;
        private final String sku;
        private final String token;

        private final RequestListener callback;
        private final boolean hideProgressDialog;

        PurchaseCreditsTask(String url, String sku, String token, RequestListener callback,
                boolean hideProgressDialog) {
            this.url = url;
            this.sku = sku;
            this.token = token;
            this.callback = callback;
            this.hideProgressDialog = hideProgressDialog;
        }

        @Override
        protected CreditsResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            int credits = -1, addedCredits = -1;
            try {
                String message = ApiUrls.CreditConsumeUrls.buildBody(sku, token);
                String response = RequestHelper.sendRequest(params[0], url, message);
                JSONObject jsonObject = new JSONObject(response);
                credits = jsonObject.getInt("credits");
                // credits is read first, so a reply with credits but no addedCredits still fails
                // as JSON_BAD_FORMAT.
                addedCredits = jsonObject.getInt("addedCredits");
                // A well-formed reply can still fail: a credits value of -1 from the server is
                // reported as UNKNOWN, so {"credits":-1,"addedCredits":0} leads to
                // onFailure(UNKNOWN) rather than onCreditsPurchased.
                if (credits == -1) {
                    errorResult = RequestErrorResult.UNKNOWN;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return new CreditsResult(credits, addedCredits, errorResult);
        }

        @Override
        protected void onPostExecute(CreditsResult result) {
            if (result.result != null) {
                callback.onFailure(result.result, hideProgressDialog);
            } else {
                callback.onCreditsPurchased(result.credits, result.addedCredits, hideProgressDialog);
            }
        }

    }

    public static void purchaseCredits(Context context, String sku, String token,
            RequestListener callback, boolean hideProgressDialog) {
        String url = ApiUrls.CreditConsumeUrls.getUrl();
        PurchaseCreditsTask task = new PurchaseCreditsTask(url, sku, token, callback,
                hideProgressDialog);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Starts the activation task for one item; the task class is declared below, which Java allows
     * for nested classes.
     */
    public static void activatePrireVo(Context context, String prireVoId,
            ServerCallback callback) {
        String url = ApiUrls.OwnedPrirevoUrls.getUrl();
        ActivatePrireVoTask task = new ActivatePrireVoTask(url, prireVoId, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Tells the server to activate one item by id; the task's result is the error itself, null on
     * success.
     */
    private static class ActivatePrireVoTask extends AsyncTask<Context, String, RequestErrorResult> {

        private final String url;
        private final String prireVoId;
        private final ServerCallback callback;

        ActivatePrireVoTask(String url, String prireVoId, ServerCallback callback) {
            this.url = url;
            this.prireVoId = prireVoId;
            this.callback = callback;
        }

        @Override
        protected RequestErrorResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            try {
                String message = ApiUrls.OwnedPrirevoUrls.buildBody(prireVoId);
                String response = RequestHelper.sendRequest(params[0], url, message);
                JSONObject jsonObject = new JSONObject(response);
                // A reply without a prirevoId key reaches getString, which throws JSONException,
                // so it is reported as JSON_BAD_FORMAT.
                if (!jsonObject.has("prirevoId")
                        && !jsonObject.getString("prirevoId").equals(prireVoId)) {
                    throw new JSONException("expected 'prirevoId' string was not found in json");
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (HttpException e) {
                e.printStackTrace();
                // Server error code 74 is mapped to NOT_ENOUGH_CREDITS; every other HTTP error
                // becomes RESPONSE_NOT_OK.
                errorResult = e.getErrorCode() == 74 ? RequestErrorResult.NOT_ENOUGH_CREDITS : RequestErrorResult.RESPONSE_NOT_OK;
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return errorResult;
        }

        @Override
        protected void onPostExecute(RequestErrorResult result) {
            if (result == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(result);
            }
        }

    }

    /**
     * Owned-id list plus error; ids is never null.
     */
    private static class IdListResult {
        List<String> ids;
        RequestErrorResult result;

        IdListResult(List<String> ids, RequestErrorResult result) {
            this.ids = ids;
            this.result = result;
        }
    }

    /**
     * Redeems a voucher; the parsed reply is kept in a field because doInBackground returns only
     * the error.
     */
    private static class RedeemVoucherTask extends AsyncTask<Context, Void, RequestErrorResult> {

        private final String url;
        /**
         * Written in doInBackground and read in onPostExecute; it stays null when any step fails.
         */
        private ResponseInfo redeemResult;
        private final String body;
        private final ResultCallback<ResponseInfo> callback;

        RedeemVoucherTask(String url, String body, ResultCallback<ResponseInfo> callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }

        @Override
        protected RequestErrorResult doInBackground(Context... params) {
            RequestErrorResult requestErrorResult = null;
            try {
                String response = RequestHelper.sendRequest(params[0], url, body);
                JSONObject jsonObject = new JSONObject(response);
                int credits = jsonObject.getInt("credits");
                // addedCredits and smartfaceid are optional and default to 0 and null, while
                // credits and message are required. A reply missing message fails as
                // JSON_BAD_FORMAT even after credits was read, and redeemResult stays null.
                int addedCredits = jsonObject.has("addedCredits") ? jsonObject.getInt("addedCredits") : 0;
                String prireVoId = jsonObject.has("smartfaceid") ? jsonObject.getString("smartfaceid") : null;
                String message = jsonObject.getString("message");
                redeemResult = new ResponseInfo(credits, addedCredits, prireVoId, message);
            } catch (JSONException e) {
                e.printStackTrace();
                requestErrorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                int code = e.getErrorCode();
                // Server codes 75 and 76 are mapped to VOUCHER_NOT_VALID; any other HTTP error is
                // mapped to SERVER_CONNECTION.
                requestErrorResult = code == 75 || code == 76 ? RequestErrorResult.VOUCHER_NOT_VALID :
                        RequestErrorResult.SERVER_CONNECTION;
            } catch (IOException e) {
                e.printStackTrace();
                requestErrorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                requestErrorResult = RequestErrorResult.CANCELED;
            }
            return requestErrorResult;
        }

        @Override
        protected void onPostExecute(RequestErrorResult result) {
            // The callback gets both values in one call: a ResponseInfo with a null error, or a
            // null ResponseInfo with the error.
            callback.onResult(redeemResult, result);
        }
    }


    /**
     * Reports an invite code to the server in the background with no callback, so the caller
     * learns nothing of the outcome.
     */
    private static class ValidateInviteTask extends AsyncTask<Context, Void, Void> {

        private final String url;
        private final String body;

        ValidateInviteTask(String url, String body) {
            this.url = url;
            this.body = body;
        }

        @Override
        protected Void doInBackground(Context... params) {
            try {
                String response = RequestHelper.sendRequest(params[0], url, body);
                JSONObject jsonObject = new JSONObject(response);
                String result = jsonObject.getString("result");
                // Only an "ok" result clears the pendingInviteValidation preference by saving
                // null. Any other result or any failure leaves the stored value as it was.
                if ("ok".equals(result)) {
                    PreferenceUtils.save(params[0], "pendingInviteValidation", null);
                }
            } catch (JSONException | IOException | HttpException | CancellationException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    public static void validateInvite(Context context, String code) {
        String url = ApiUrls.InviteUrls.getInviteUrl(code);
        String body = ApiUrls.InviteUrls.buildBody(code);
        ValidateInviteTask validateInviteTask = new ValidateInviteTask(url, body);
        validateInviteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Submits a body built from a list of ids; the reply's "result" field decides success.
     */
    private static class SubmitIdsTask extends AsyncTask<Context, Void, RequestErrorResult> {

        private final String url;
        private final String body;
        private final ResultCallback<Object> callback;

        SubmitIdsTask(String url, String body, ResultCallback<Object> callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }

        @Override
        protected RequestErrorResult doInBackground(Context... params) {
            RequestErrorResult result;
            try {
                String response = RequestHelper.sendRequest(params[0], url, body);
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("result");
                // equals is case-sensitive, so anything but exactly "ok", such as "OK", is
                // reported as RESPONSE_NOT_OK.
                result = (!"ok".equals(status)) ? RequestErrorResult.RESPONSE_NOT_OK : null;
            } catch (JSONException e) {
                e.printStackTrace();
                result = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                result = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                result = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                result = RequestErrorResult.CANCELED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(RequestErrorResult result) {
            // The callback is optional, and with null the outcome is dropped. Its value argument
            // is always null, so only the error carries information.
            if (callback != null) {
                callback.onResult(null, result);
            }
        }

    }

    public static void submitPrireVoIds(Context context, String[] ids,
            ResultCallback<Object> callback) {
        // Uses InviteUrls.getUrl, while validateInvite uses InviteUrls.getInviteUrl with the code.
        String url = ApiUrls.InviteUrls.getUrl();
        String body = ApiUrls.InviteUrls.buildInviteIdsBody(ids);
        SubmitIdsTask submitIdsTask = new SubmitIdsTask(url, body, callback);
        submitIdsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public static void redeemVoucher(Context context, String code,
            ResultCallback<ResponseInfo> callback) {
        String url = ApiUrls.VoucherUrls.getUrl();
        String body = ApiUrls.VoucherUrls.buildBody(code);
        RedeemVoucherTask redeemVoucherTask = new RedeemVoucherTask(url, body, callback);
        redeemVoucherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Providers set plus error.
     */
    private static class ProvidersResult {
        final Set<String> providers;
        final RequestErrorResult result;

        ProvidersResult(Set<String> providers, RequestErrorResult result) {
            this.providers = providers;
            this.result = result;
        }
    }

    /**
     * Receipt token and sku plus error; on failure they may be null or partly filled, and only the
     * error is delivered.
     */
    private static class ReceiptResult {
        final RequestErrorResult result;
        final String token;
        final String sku;

        ReceiptResult(RequestErrorResult result, String token, String sku) {
            this.result = result;
            this.token = token;
            this.sku = sku;
        }
    }

    /**
     * Sends a store purchase (product id and payload) to the server for verification and reads a
     * token and sku from the "receipt" object of the reply.
     */
    private static class VerifyReceiptTask extends AsyncTask<Context, Void, ReceiptResult> {

        private final String url;
        private final String productId;
        private final String payload;
        private final RequestListener callback;

        private final boolean hideProgressDialog;

        VerifyReceiptTask(String url, String productId, String payload,
                RequestListener callback, boolean hideProgressDialog) {
            this.url = url;
            this.productId = productId;
            this.payload = payload;
            this.callback = callback;
            this.hideProgressDialog = hideProgressDialog;
        }

        @Override
        protected ReceiptResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            String token = null;
            String sku = null;
            try {
                String message = ApiUrls.CreditPurchaseUrls.buildBody(productId, payload);
                String response = RequestHelper.sendRequest(params[0], url, message);
                JSONObject jsonObject = new JSONObject(response);
                JSONObject receipt = jsonObject.getJSONObject("receipt");
                token = receipt.getString("token");
                sku = receipt.getString("sku");
                // An empty token fails as UNKNOWN even though the JSON parsed, so
                // onReceiptVerified only gets a non-empty token and a sku that was present.
                if (TextUtils.isEmpty(token)) {
                    errorResult = RequestErrorResult.UNKNOWN;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return new ReceiptResult(errorResult, token, sku);
        }

        @Override
        protected void onPostExecute(ReceiptResult result) {
            if (result.result != null) {
                callback.onFailure(result.result, hideProgressDialog);
            } else {
                callback.onReceiptVerified(result.token, result.sku, hideProgressDialog);
            }
        }

    }

    public static void fetchProviders(Context context, ResultCallback<Set<String>> callback) {
        FetchProvidersTask task = new FetchProvidersTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public static void verifyReceipt(Context context, String productId, String payload,
            RequestListener callback, boolean hideProgressDialog) {
        String url = ApiUrls.CreditPurchaseUrls.getUrl();
        VerifyReceiptTask task = new VerifyReceiptTask(url, productId, payload, callback,
                hideProgressDialog);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Starts a dedicated thread rather than an AsyncTask; the result arrives on the main thread
     * through notifyResult.
     */
    public static void performAccountAction(Context context, AccountAction action,
            String compoundUserName, ResultCallback<ExtraParams> callback) {

        new AccountActionThread(context, action, compoundUserName, callback).start();
    }

    /**
     * Performs one account action (create, connect, restore or replace) and stores the user token
     * the server returns.
     */
    private static class AccountActionThread extends Thread {

        /**
         * Only a weak reference is held, so the thread does not keep the Context alive. If the
         * Context has been collected by the time run starts, the callback gets UNKNOWN with null
         * extras and no request is sent.
         */
        private final WeakReference<Context> contextRef;
        private final AccountAction action;
        private final String token;
        private final ResultCallback<ExtraParams> callback;

        AccountActionThread(Context context, AccountAction action, String token,
                ResultCallback<ExtraParams> callback) {

            this.contextRef = new WeakReference<>(context);
            this.action = action;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void run() {
            RequestErrorResult errorResult = null;
            Context context = contextRef.get();
            if (context == null) {
                notifyResult(null, RequestErrorResult.UNKNOWN);
                return;
            }

            String url = null;
            String body = null;

            // Each listed action builds the same body from the compound user name; only the URL
            // differs.
            switch (action) {
                case CREATE:
                    url = ApiUrls.AccountUrls.getCreateUrl();
                    body = ApiUrls.AccountUrls.buildBody(token);
                    break;
                case CONNECT:
                    url = ApiUrls.AccountUrls.getConnectUrl();
                    body = ApiUrls.AccountUrls.buildBody(token);
                    break;
                case RESTORE:
                    url = ApiUrls.AccountUrls.getRestoreUrl();
                    body = ApiUrls.AccountUrls.buildBody(token);
                    break;
                case REPLACE:
                    url = ApiUrls.AccountUrls.getReplaceUrl();
                    body = ApiUrls.AccountUrls.buildBody(token);
                    break;
            }

            // CONNECT and REPLACE are sent with both withAuth and refreshToken set; CREATE and
            // RESTORE are sent with neither.
            boolean withAuth = action == AccountAction.CONNECT || action == AccountAction.REPLACE;
            boolean refreshToken = withAuth;

            ExtraParams extras = new ExtraParams();
            try {
                String response = RequestHelper.sendRequest(context, url, body, withAuth, true,
                        refreshToken, false);
                JSONObject jsonObject = new JSONObject(response);
                // This local token is the user token from the reply; it shadows the token field,
                // which holds the compound user name used for the body.
                String token = jsonObject.getString("usertoken");
                // An empty user token is not saved, but the action still counts as success.
                if (!TextUtils.isEmpty(token)) {
                    CoinBalance.saveUserToken(context, token);
                }
                // Only CONNECT reads balances. A CONNECT reply without credits or addedCredits
                // fails as JSON_BAD_FORMAT after the user token has already been saved.
                if (action == AccountAction.CONNECT) {
                    extras.putInt("currentBalance", jsonObject.getInt("credits"));
                    extras.putInt("addedCredits", jsonObject.getInt("addedCredits"));
                }
                // Reached only when nothing above threw.
                unlock();
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = e.getErrorCode() == 84 ? RequestErrorResult.ACCOUNT_ALREADY_EXISTS : RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            // extras is non-null here even on failure, unlike the missing-Context path.
            notifyResult(extras, errorResult);
        }

        private void notifyResult(final ExtraParams extras,
                final RequestErrorResult error) {
            // Posting to the main looper delivers the callback on the same thread the
            // AsyncTask-based calls use.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(extras, error);
                }
            });
        }

    }

    /**
     * Requests the first page (0) of the paged search with a filter and no collection, on the
     * calling thread.
     */
    public static ListResponse<String> fetchPromoIds(Context context, String filter) {
        String url = ApiUrls.PagedSearchUrls.getUrl(null, filter, 0);
        return parsePrireVoIds(context, url);
    }

    /**
     * Same owned-ids URL as fetchPrireVoList, but it runs on the calling thread and returns a
     * ListResponse instead of calling back.
     */
    public static ListResponse<String> fetchPrireVoIds(Context context) {
        String url = ApiUrls.OwnedUrls.getUrl();
        return parsePrireVoIds(context, url);
    }

    public static ListResponse<String> fetchCollectionIds(Context context,
            BasePrireVoAdapter.PrireVoCollection collection, int page) {
        // Collects every missing argument, so with both null the message ends " Context is null.
        // Collection is null.". The message is logged, and an empty list with UNKNOWN is returned
        // without sending a request.
        String errors = "";
        if (context == null) errors += " Context is null.";
        if (collection == null) errors += " Collection is null.";
        if (!TextUtils.isEmpty(errors)) {
            Crashlytics.logException(new Exception("fetchPrireVoPromoCollection call cannot continue:" + errors));
            return new ListResponse<>(new ArrayList<String>(), RequestErrorResult.UNKNOWN);
        }
        String url = ApiUrls.PagedSearchUrls.getUrl(collection.value, null, page);
        return parsePrireVoIds(context, url);
    }

    /**
     * Picks up to three ids related through the promo's tags, on the calling thread; a promo with
     * no tags gives an empty list, no error and no request.
     */
    public static ListResponse<String> fetchRelatedSmartFaces(Context context, PrireVoPromo promo) {
        List<String> relatedIds = new ArrayList<>();
        if (promo.getTags() == null || promo.getTags().length == 0) {
            return new ListResponse<>(relatedIds, null);
        }
        String url = ApiUrls.TagSearchUrls.getUrl(promo.getTags());
        ListResponse<String> response = parsePrireVoIds(
                context, url);
        if (response.items == null) {
            return new ListResponse<>(relatedIds, (response.error));
        }
        // Take up to three ids not yet owned, then fill up with the remaining ones.
        Iterator<String> iterator = response.items.iterator();
        // With items [A owned, P, B, C owned] and P as the promo, the first pass skips A, removes
        // P, takes and removes B, and skips C. The iterator then runs out, so the second pass over
        // what is left, [A, C], adds both, giving [B, A, C]. The promo id cannot come back, since
        // every item has been visited before the second pass starts.
        while (relatedIds.size() < 3) {
            if (iterator.hasNext()) {
                String relatedId = iterator.next();
                if (promo.getId().equals(relatedId)) {
                    // Removing in place mutates response.items; that list was created for this
                    // call by parsePrireVoIds.
                    iterator.remove();
                    continue;
                }
                if (!CoinBalance.isOwned(relatedId)) {
                    relatedIds.add(relatedId);
                    iterator.remove();
                }
                continue;
            }
            iterator = response.items.iterator();
            while (relatedIds.size() < 3 && iterator.hasNext()) {
                relatedIds.add(iterator.next());
            }
            break;
        }

        // The error is passed through, so a partial id list from a failed parse still yields up to
        // three ids alongside the error.
        return new ListResponse<>(relatedIds, response.error);
    }

    /**
     * Used by fetchPromos: fetches the detail objects from the "smartfaces" array of the reply.
     */
    private static ListResponse<PrireVoPromo> parsePrireVoPromos(Context context,
            String requestUrl) {
        List<PrireVoPromo> prireVoList = new ArrayList<>(1);
        RequestErrorResult errorResult = null;
        try {
            String response = RequestHelper.sendRequest(context, requestUrl, null);
            JSONArray jsonArray = new JSONObject(response).getJSONArray("smartfaces");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // A malformed entry is logged and skipped here, unlike in parsePrireVoIds,
                    // so the rest of the list still arrives with no error.
                    prireVoList.add(new PrireVoPromo(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.logError("Failed to parse PrireVo promo.", e);
                    Crashlytics.logException(e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorResult = RequestErrorResult.JSON_BAD_FORMAT;
        } catch (HttpException e) {
            e.printStackTrace();
            // sendRequest threw before any parsing, so with code 45 the caller gets an empty list
            // and no error.
            errorResult = e.getErrorCode() != 45 ? RequestErrorResult.RESPONSE_NOT_OK : null;
        } catch (IOException e) {
            e.printStackTrace();
            errorResult = RequestErrorResult.SERVER_CONNECTION;
        } catch (CancellationException e) {
            e.printStackTrace();
            errorResult = RequestErrorResult.CANCELED;
        }
        return new ListResponse<>(prireVoList, errorResult);
    }

    /**
     * Shared by every id fetch in this class; reads the "id" of each "smartfaces" entry in order.
     */
    private static ListResponse<String> parsePrireVoIds(Context context, String requestUrl) {
        List<String> prireVoList = new ArrayList<>();
        RequestErrorResult errorResult = null;
        try {
            String response = RequestHelper.sendRequest(context, requestUrl, null);
            JSONArray jsonArray = new JSONObject(response).getJSONArray("smartfaces");
            for (int i = 0; i < jsonArray.length(); i++) {
                // An entry without an id stops the loop, keeping the ids read so far and setting
                // JSON_BAD_FORMAT. For example, five entries with the third broken return two ids
                // plus the error.
                prireVoList.add(jsonArray.getJSONObject(i).getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorResult = RequestErrorResult.JSON_BAD_FORMAT;
        } catch (HttpException e) {
            e.printStackTrace();
            // Error code 45 counts as success with an empty list, the same rule as in
            // parsePrireVoPromos.
            errorResult = e.getErrorCode() != 45 ? RequestErrorResult.RESPONSE_NOT_OK : null;
        } catch (IOException e) {
            e.printStackTrace();
            errorResult = RequestErrorResult.SERVER_CONNECTION;
        } catch (CancellationException e) {
            e.printStackTrace();
            errorResult = RequestErrorResult.CANCELED;
        }
        return new ListResponse<>(prireVoList, errorResult);
    }

    /**
     * Fetches per-key balances, parsed by PendingCountParser, into a map held on the task.
     */
    private static class FetchBalancesTask extends AsyncTask<Context, Void, RequestErrorResult> {

        private final String url;
        /**
         * Stays null on any failure, so the callback then gets a null map together with the error.
         */
        private Map<String, Integer> balances;
        private final ResultCallback<Map> callback;

        FetchBalancesTask(String url, ResultCallback<Map> callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected RequestErrorResult doInBackground(Context... params) {
            RequestErrorResult errorResult = null;
            try {
                String response = RequestHelper.sendRequest(params[0], url, null);
                balances = PendingCountParser.parse(new JSONObject(response));
            } catch (JSONException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.JSON_BAD_FORMAT;
            } catch (HttpException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.RESPONSE_NOT_OK;
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.SERVER_CONNECTION;
            } catch (CancellationException e) {
                e.printStackTrace();
                errorResult = RequestErrorResult.CANCELED;
            }
            return errorResult;
        }

        @Override
        protected void onPostExecute(RequestErrorResult result) {
            callback.onResult(balances, result);
        }

    }

    public static void fetchBalances(Context context, ResultCallback<Map> callback) {
        String url = ApiUrls.BalanceUrls.getUrl();
        FetchBalancesTask task = new FetchBalancesTask(url, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Every failure reported by this class is one of these values, and null stands for success.
     * The value chosen depends on which call failed, not only on the HTTP status: for example,
     * server code 84 during an account action becomes ACCOUNT_ALREADY_EXISTS.
     */
    public enum RequestErrorResult {
        UNKNOWN, CANCELED, SERVER_CONNECTION, RESPONSE_NOT_OK, JSON_BAD_FORMAT, OPERATION_CANCELLED, NOT_ENOUGH_CREDITS, PRIREVO_OUTDATED, PRIREVO_REMOVED, VOUCHER_NOT_VALID, ACCOUNT_ALREADY_EXISTS, PROVIDER_ERROR
    }

}
