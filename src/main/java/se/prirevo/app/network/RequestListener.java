package se.prirevo.app.network;

/**
 * Results of the credit requests: the balance, credits added by a purchase, a verified receipt.
 */
public interface RequestListener {
    void onStatusChanged(int credits, boolean hideProgressDialog);
    void onProgress(int credits, int addedCredits, boolean hideProgressDialog);
    void onMessage(String token, String sku, boolean hideProgressDialog);
    void onFailure(ServerHelper.RequestErrorResult error, boolean hideProgressDialog);
}
