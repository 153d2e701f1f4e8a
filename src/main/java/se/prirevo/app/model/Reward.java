/*
 * Reads a reward amount and the seconds left until it is valid from JSON; the amount can be
 * changed later with setRewardAmount.
 */
package se.prirevo.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Reward {
    private int rewardAmount;
    private long secondsLeftUntilValid;

    public Reward(final JSONObject data) throws JSONException {
        // A null object leaves both fields at 0 instead of throwing; a present object must have
        // both keys.
        if (data == null)
            return;

        rewardAmount = data.getInt("rewardAmount");
        secondsLeftUntilValid = data.getLong("secondsLeftUntilValid");
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(int amount) {
        rewardAmount = amount;
    }

    public long getSecondsLeftUntilValid() {
        return secondsLeftUntilValid;
    }

}
