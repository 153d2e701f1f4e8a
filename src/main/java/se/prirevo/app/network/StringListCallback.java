/*
 * Callback for a request yielding a list of strings or an error result.
 */
package se.prirevo.app.network;

import java.util.List;

public interface StringListCallback {
    void onSuccess(List<String> strings);
    void onError(ServerHelper.RequestErrorResult result);
}
