/*
 * An interface with one method, called once an operation has finished.
 */
package se.prirevo.app.network;

/**
 * Told when an operation has finished.
 */
public interface CompletionCallback {
    void onComplete();
}
