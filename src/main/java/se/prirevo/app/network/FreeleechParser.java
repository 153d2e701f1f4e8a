/*
 * Parses a JSON reward list into Reward objects, keyed by the keys used in the answer.
 */
package se.prirevo.app.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import se.prirevo.app.model.Reward;

/**
 * Reads the reward list: {"rewards":{"<key>":{"rewardAmount":..,"secondsLeftUntilValid":..}}}.
 */
class FreeleechParser {

    /**
     * Adds to out rather than replacing it, so a key already present is overwritten and other keys
     * stay. An entry that is not an object throws JSONException, and entries read before it are
     * already in out.
     */
    static void parse(Map<String, Reward> out, String body) throws JSONException {
        JSONObject rewards = new JSONObject(body).getJSONObject("rewards");
        Iterator<String> keys = rewards.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, new Reward(rewards.getJSONObject(key)));
        }
    }
}
