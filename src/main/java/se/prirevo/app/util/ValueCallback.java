package se.prirevo.app.util;

/**
 * Receives a single value of type T through `accept`.
 */
public interface ValueCallback<T> {
    void accept(T value);
}
