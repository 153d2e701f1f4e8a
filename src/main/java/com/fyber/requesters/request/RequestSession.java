/*
 * Holds a request's URL parameters, extra key-value params and its resolved URL. RequestBuilder
 * creates it and lets modifiers edit its URL builder before resolving.
 */
package com.fyber.requesters.request;

import com.fyber.utils.RequestParameters;
import com.fyber.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>The entity that holds data required to execute a request.</p>
 */
public final class RequestSession {
    /**
     * putParam drops entries with empty keys.
     */
    protected Map<String, String> params = new HashMap<>(3);
    protected String resolvedUrl;
    protected RequestParameters urlBuilder;
    /**
     * Independent of the builder's cache flag and changed only through setCacheEnabled.
     */
    private boolean cacheEnabled;

    public RequestSession(RequestParameters urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public final RequestSession putParam(String key, String value) {
        if (StringUtils.isNotEmpty(key)) {
            params.put(key, value);
        }
        return this;
    }

    public final RequestSession resolveUrl() {
        // Each call rebuilds the URL, so later URL builder changes take effect only after another
        // resolve.
        resolvedUrl = urlBuilder.build();
        return this;
    }

    public final RequestParameters getUrlBuilder() {
        return urlBuilder;
    }

    public final Map<String, String> getParams() {
        return params;
    }

    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public final String getResolvedUrl() {
        // The URL is resolved lazily when it has not been resolved yet or resolved to an empty
        // string.
        if (StringUtils.isEmpty(resolvedUrl)) {
            resolveUrl();
        }
        return resolvedUrl;
    }

    public final RequestSession setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }
}
