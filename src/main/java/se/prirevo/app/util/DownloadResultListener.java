package se.prirevo.app.util;

import java.util.Map;

import se.prirevo.app.network.ServerHelper;

/**
 * Receives progress as a map from string keys to integers, or a request error.
 */
public interface DownloadResultListener {
    void onProgressUpdate(Map<String, Integer> map);
    void onRequestError(ServerHelper.RequestErrorResult result);
}
