package se.prirevo.app.network;

import java.util.Map;

import se.prirevo.app.model.Reward;

/**
 * Reports per-item outcomes with index and count, loaded rewards by key, and errors with optional
 * item detail.
 */
public interface ServerListener {
    void onItemResult(int index, int count, String itemId, boolean succeded);
    void onRewardsLoaded(Map<String, Reward> rewards);
    void onError(ServerHelper.RequestErrorResult result);
    void onErrorDetail(ServerHelper.RequestErrorResult result, String itemId, boolean invalidPurchaseToken);
}
