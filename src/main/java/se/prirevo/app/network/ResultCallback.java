/*
 * A generic callback given either a value or the error it failed with.
 */
package se.prirevo.app.network;

/**
 * A request's value, or the error it failed with (value then null or empty).
 */
public interface ResultCallback<T> {
    void onResult(T value, ServerHelper.RequestErrorResult error);
}
