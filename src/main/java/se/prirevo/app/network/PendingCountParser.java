/*
 * Turns the balances object of a JSON answer that is already parsed into a map from each key to
 * its integer count.
 */
package se.prirevo.app.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the pending counts: {"balances":{"<key>":count}}.
 */
class PendingCountParser {

    /**
     * Takes a parsed JSONObject, not a body string. Each value must convert to an int, or
     * JSONException is thrown. The HashMap is new and belongs to the caller.
     */
    static Map<String, Integer> parse(JSONObject json) throws JSONException {
        JSONObject balances = json.getJSONObject("balances");
        Map<String, Integer> counts = new HashMap<>();
        Iterator<String> keys = balances.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            counts.put(key, balances.getInt(key));
        }
        return counts;
    }
}
