/*
 * Callbacks for the credit requests. Each one is given a flag telling the receiver whether to hide
 * its progress dialog.
 */
package se.prirevo.app.network;

/**
 * Results of the credit requests: the balance, credits added by a purchase, a verified receipt.
 */
public interface RequestListener {
    void onCreditsFetched(int credits, boolean hideProgressDialog);
    void onCreditsPurchased(int credits, int addedCredits, boolean hideProgressDialog);
    void onReceiptVerified(String token, String sku, boolean hideProgressDialog);
    /**
     * Called instead of the success method when the request fails.
     */
    void onFailure(ServerHelper.RequestErrorResult error, boolean hideProgressDialog);
}
