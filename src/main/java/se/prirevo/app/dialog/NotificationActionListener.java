/*
 * Receives a notification dialog's action together with its value.
 */
package se.prirevo.app.dialog;

public interface NotificationActionListener {
    void onAction(NotificationAction action, String actionValue);
}
