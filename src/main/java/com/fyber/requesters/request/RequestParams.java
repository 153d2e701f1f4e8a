/*
 * Reads and writes request parameters and exposes the request's endpoint.
 */
package com.fyber.requesters.request;

public interface RequestParams {

    RequestParams put(String key, Object value);

    <T> T getOrDefault(String param, Class<T> type, T defaultValue);

    <T> T get(String param);

    String getEndpoint();
}
