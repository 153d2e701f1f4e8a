package se.prirevo.app.util;

/**
 * Receives a connection check's result and a retry event.
 */
public interface ConnectivityListener {
    void onConnectionRetry();
    void onConnectionResult(boolean result);
}
