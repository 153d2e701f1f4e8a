// Stand-in for the Fyber SDK's request URL parameters (the Fyber SDK is not served): it collects the
// query parameters and builds the URL.
package com.fyber.utils;

import android.net.Uri;
import com.fyber.config.AppConfig;
import java.util.Map;
import java.util.TreeMap;

public final class RequestParameters {
    private final String url;
    private final Map<String, String> params = new TreeMap<>();

    private RequestParameters(String url) {
        this.url = url;
    }

    public static RequestParameters create(String url, AppConfig config) {
        RequestParameters parameters = new RequestParameters(url);
        parameters.put("appid", config.appId);
        parameters.put("uid", config.userId);
        return parameters;
    }

    public RequestParameters addParameters(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    public RequestParameters prepare() {
        put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return this;
    }

    public RequestParameters setSigned(boolean signed) {
        return put("signed", signed ? "1" : null);
    }

    public RequestParameters put(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return this;
    }

    public RequestParameters setPlacementId(String placementId) {
        return put("placement_id", placementId);
    }

    public RequestParameters setCacheEnabled(boolean enabled) {
        return put("cache", enabled ? "1" : "0");
    }

    public RequestParameters setRequestId(String requestId) {
        return put("request_id", requestId);
    }

    public RequestParameters setCustomParams(Map<String, String> custom) {
        return addParameters(custom);
    }

    public RequestParameters startSession() {
        return put("session", "start");
    }

    public RequestParameters finishSession() {
        return put("session", "finish");
    }

    public String build() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }
}
