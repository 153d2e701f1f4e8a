package se.prirevo.app.network;

import java.util.Map;

import se.prirevo.app.model.Reward;

/**
 * Reports a reward claim's new balance and added credits, loaded rewards by key, and errors with
 * the reward key of a failed claim.
 */
public interface ServerListener {
    void onItemResult(int credits, int addedCredits, String rewardKey, boolean hideProgressDialog);
    void onRewardsLoaded(Map<String, Reward> rewards);
    void onError(ServerHelper.RequestErrorResult result);
    void onErrorDetail(ServerHelper.RequestErrorResult result, String rewardKey, boolean hideProgressDialog);
}
