/*
 * Callback for connection requests, keyed by which connection it concerns.
 */
package se.prirevo.engine.prirevo.connection;

/**
 * Told when a connection has been made, and whether a connection request was granted.
 */
public interface ConnectionCallback {
    void onConnected(Connection connection);

    void onConnectResult(Connection connection, boolean granted);
}
