/*
 * Maps a string to a constant case-insensitively, returning null for null input or an unknown
 * name.
 */
package se.prirevo.app.dialog;

public enum NotificationAction {
    PRIREVO,
    GOOGLEPLAY,
    BROWSER;

    public static NotificationAction fromString(String action) {
        try {
            return valueOf(action.toUpperCase());
        } catch (IllegalArgumentException|IllegalStateException|NullPointerException e) {
            return null;
        }
    }
}
