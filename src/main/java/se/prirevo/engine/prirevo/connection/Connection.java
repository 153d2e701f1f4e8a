/*
 * Lists the outside accounts a wallpaper can use and forwards connect, check and reset calls for
 * them to the email manager.
 */
package se.prirevo.engine.prirevo.connection;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import se.prirevo.engine.prirevo.connection.email.EmailConnectionManager;

/**
 * An outside account a wallpaper reads from, named in a promo's "connections" by its key.
 */
public enum Connection {
    EMAIL("email");

    public final String key;

    Connection(String key) {
        this.key = key;
    }

    /** The connection with this key, or null for an unknown key. */
    public static Connection fromKey(String key) {
        // A null key matches nothing and gives null.
        for (Connection connection : values()) {
            if (connection.key.equals(key)) {
                return connection;
            }
        }
        return null;
    }

    /** Connects the email account the params name; the callback hears when it is connected. */
    public static void connect(EmailConnectionParams params, FragmentActivity activity, ConnectionCallback callback) {
        // The manager saves the address and calls onConnected before this returns.
        EmailConnectionManager.getInstance(activity).select(activity, params.address, params.providerType, callback);
    }

    public static boolean isConnected(Context context, Connection connection) {
        // Only EMAIL can report connected, and only once an address has been saved.
        return connection == EMAIL && EmailConnectionManager.getInstance(context).hasSelectedAddress();
    }

    /** Disconnects every connection. */
    public static void reset(Context context) {
        // Only the email selection exists, so clearing it disconnects everything.
        EmailConnectionManager.getInstance(context).clearSelection(context);
    }
}
