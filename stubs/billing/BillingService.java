// Stand-in for the app store's in-app billing service (the store is not on this machine). It knows
// the store's price of each credit pack and runs a purchase, answering on the main thread: a
// purchase is "not paid" unless a test's own call (setPaid) has set it, as the store would once the
// user had paid. A paid purchase is owned, and cannot be bought again, until it is consumed.
package billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BillingService {

    /** purchaseData is null when the purchase was not paid. */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, String purchaseData);
    }

    private static final Map<String, String> PRICES = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, String> owned = new HashMap<>();

    static {
        PRICES.put("credits_100", "€0.99");
        PRICES.put("credits_250", "€1.99");
        PRICES.put("credits_600", "€3.99");
        PRICES.put("credits_1500", "€7.99");
    }

    /** The store's formatted price, or null for an unknown pack. */
    public static String getPrice(String sku) {
        return PRICES.get(sku);
    }

    public static void purchase(final String sku, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String data = null;
                synchronized (BillingService.class) {
                    if (PRICES.containsKey(sku) && !owned.containsValue(sku) && paid.remove(sku)) {
                        String token = "pt-" + UUID.randomUUID();
                        owned.put(token, sku);
                        data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
                    }
                }
                listener.onPurchaseFinished(sku, data);
            }
        });
    }

    /** Ends the ownership of a paid purchase, so the pack can be bought again. */
    public static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    /** The pack of a paid purchase that is not yet consumed, or null. */
    public static synchronized String ownedSku(String purchaseToken) {
        return owned.get(purchaseToken);
    }

    /** A test's own call: the user has paid for the next purchase of this pack. */
    public static synchronized void setPaid(String sku) {
        paid.add(sku);
    }
}
