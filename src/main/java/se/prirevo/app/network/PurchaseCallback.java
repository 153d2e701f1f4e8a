/*
 * Callback receiving a Purchase and a separate completion signal.
 */
package se.prirevo.app.network;

import se.prirevo.app.iab.Purchase;

public interface PurchaseCallback {
    void onPurchase( Purchase purchase );
    void onComplete();
}
