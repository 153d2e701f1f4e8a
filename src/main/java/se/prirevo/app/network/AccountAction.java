/*
 * Enumerates five account actions, NONE through REPLACE; the constants carry no data or behaviour.
 */
package se.prirevo.app.network;

public enum AccountAction {
    NONE,
    CREATE,
    RESTORE,
    CONNECT,
    REPLACE,
}
