package se.prirevo.app.util;

/**
 * Told of a new credit balance and whether that value is valid.
 */
public interface CreditsListener {
    void onCreditsUpdated(int newValue, boolean isValid);
}
