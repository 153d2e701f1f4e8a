/*
 * Extracts the id strings from a JSON id list answer and keeps them in the server's order.
 */
package se.prirevo.app.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ids of an id list answer: {"smartfaces":[{"id":...}, ...]}.
 */
class IdParser {

    /**
     * Throws JSONException when the array, an item or an id is missing. An empty array gives an
     * empty list. The list is presized to the array's length.
     */
    static List<String> parse(String body) throws JSONException {
        JSONArray items = new JSONObject(body).getJSONArray("smartfaces");
        List<String> ids = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }
}
