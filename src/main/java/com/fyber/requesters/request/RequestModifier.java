package com.fyber.requesters.request;

/**
 * <p>A single setup step applied to a request and its session.</p>
 */
public interface RequestModifier {
    /**
     * Called in the order chosen by RequestModifiers. It may change both the builder's extras and
     * the session's URL parameters.
     */
    void apply(RequestBuilder builder, RequestSession requestSession);
}
