package se.prirevo.app.util;

import java.util.Map;

import se.prirevo.app.network.ServerHelper;

/**
 * Receives the credits of each sku, or a request error.
 */
public interface DownloadResultListener {
    void onSkuCreditsLoaded(Map<String, Integer> skuCredits);
    void onRequestError(ServerHelper.RequestErrorResult result);
}
