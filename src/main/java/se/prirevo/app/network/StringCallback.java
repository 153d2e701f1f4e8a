/*
 * A callback given one id string when it is told of a change.
 */
package se.prirevo.app.network;

/**
 * Told one id (a promo that changed or was removed).
 */
public interface StringCallback {
    void onSuccess(String id);
}
