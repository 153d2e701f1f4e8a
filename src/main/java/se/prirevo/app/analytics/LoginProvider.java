/*
 * Login methods whose constant names are sent as analytics values.
 */
package se.prirevo.app.analytics;

public enum LoginProvider {
    PRIREVO, GOOGLE
}
