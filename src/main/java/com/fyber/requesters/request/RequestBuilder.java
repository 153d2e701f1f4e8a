/*
 * Collects the parameters of one ad request and builds its RequestSession. buildSession creates
 * the URL parameters from the endpoint and the global settings. It then lets the registered
 * modifiers, chosen by the adFormats IDs, edit both the builder and the session, and finally
 * resolves the URL. Extras hold per-request values. When an extra is missing or null, get falls
 * back to the global parameter of the same name.
 */
package com.fyber.requesters.request;

import com.fyber.Fyber;
import com.fyber.utils.CollectionUtils;
import com.fyber.utils.RequestParameters;
import com.fyber.utils.StringUtils;
import com.fyber.utils.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Holds the parameters of an ad request and builds its {@link RequestSession}.</p>
 */
public final class RequestBuilder implements RequestParams {

    protected String placementId;
    protected String endpoint;
    protected boolean cacheEnabled;
    /**
     * Created lazily by getOrCreateExtras, so null means no extra was ever put.
     */
    protected Map<String, Object> extras;

    private RequestSession session;
    /**
     * IDs of the request modifiers to run in buildSession, applied in array order.
     */
    protected int[] adFormats;
    private String requestId;

    public RequestBuilder() {
    }

    public RequestBuilder(RequestBuilder other) {
        placementId = other.placementId;
        endpoint = other.endpoint;
        cacheEnabled = other.cacheEnabled;
        // The array reference is shared, not copied. Extras are copied one level deep only when
        // non-empty. The session and requestId are not carried over, so the copy builds its own
        // session.
        adFormats = other.adFormats;

        if (CollectionUtils.isNotEmpty(other.extras)) {
            extras = new HashMap<>(other.extras);
        }
    }

    public final RequestBuilder setEndpoint(String ep) {
        endpoint = ep;
        return this;
    }

    public final RequestBuilder setPlacementId(String placementId) {
        this.placementId = placementId;
        return this;
    }

    public final RequestBuilder setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public final RequestBuilder setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public final RequestBuilder putExtra(String key, Object value) {
        // Null or empty keys are silently ignored.
        if (StringUtils.isNotEmpty(key)) {
            getOrCreateExtras().put(key, value);
        }
        return this;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public final String getPlacementId() {
        return placementId;
    }

    public final RequestSession getSession() {
        // The session is built on first access and then reused, so changes made to the builder
        // afterwards are not reflected in the session.
        if (session == null) {
            buildSession();
        }
        return session;
    }

    protected final Map<String, String> getCustomParams() {
        // Returns null when there are no extras or no custom-parameter map. The cast is unchecked,
        // so a map of another type fails at the caller.
        return extras != null ? (Map<String, String>) getOrCreateExtras().get("CUSTOM_PARAMS_KEY") : null;
    }

    private Map<String, Object> getOrCreateExtras() {
        if (extras == null) {
            extras = new HashMap<>();
        }
        return extras;
    }

    public final RequestBuilder removeCustomParam(String key) {
        final Map<String, String> parameters = getCustomParams();
        if (parameters != null) {
            parameters.remove(key);
        }
        return this;
    }

    public final RequestBuilder setAdFormats(int... adFormats) {
        this.adFormats = adFormats;
        return this;
    }

    public final RequestBuilder buildSession() {
        final RequestParameters urlBuilder = RequestParameters.create(UrlBuilder.build(
                endpoint), Fyber.getInstance().getSettings());
        session = new RequestSession(urlBuilder);

        // Modifiers must run before resolveUrl, so that the parameters they put into the URL
        // builder appear in the resolved URL.
        if (Fyber.getInstance().hasRequestModifiers()) {
            Fyber.getInstance().getRequestModifiers().applyAll(this, session);
        }

        session.resolveUrl();
        return this;
    }

    @Override
    public final String getEndpoint() {
        return endpoint;
    }

    @Override
    public final <T> T get(String param) {
        // An extra stored with a null value counts as absent and falls through to the global
        // parameter.
        if (extras != null && extras.get(param) != null) {
            return (T) extras.get(param);
        }
        return (T) Fyber.getInstance().getGlobalParam(param);
    }

    @Override
    public final RequestParams put(String param, Object value) {
        return putExtra(param, value);
    }

    public final <T> T getAs(String key, Class<T> returnType) {
        if (CollectionUtils.isNotEmpty(extras)) {
            final Object obj = extras.get(key);
            // A value of the wrong type gives null rather than an exception; for example, an
            // Integer extra read with String.class returns null.
            if (obj != null && returnType.isAssignableFrom(obj.getClass())) {
                return returnType.cast(obj);
            }
        }
        return null;
    }

    @Override
    public final <T> T getOrDefault(String param, Class<T> type, T defaultValue) {
        // Unlike get, this reads only the extras and never the global parameters.
        final T result = getAs(param, type);
        return result != null ? result : defaultValue;
    }

}
