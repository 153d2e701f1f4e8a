/*
 * Saves the chosen address under one preference key and reads it back to answer whether email is
 * connected. Account listing queries the AccountManager once per provider type and hands the
 * results over synchronously.
 */
package se.prirevo.engine.prirevo.connection.email;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

import se.prirevo.engine.prirevo.connection.Connection;
import se.prirevo.engine.prirevo.connection.ConnectionCallback;
import se.prirevo.engine.utils.PreferenceUtils;

/**
 * The email connection: lists the device's email accounts and keeps the one the user selected.
 */
public class EmailConnectionManager {
    /**
     * The only preference key used; its presence means email is connected.
     */
    private static final String KEY_ADDRESS = "emailConnectionAddress";

    private final Context context;

    private EmailConnectionManager(Context context) {
        this.context = context;
    }

    /** The selection lives in the preferences, so every instance sees the same. */
    public static EmailConnectionManager getInstance(Context context) {
        // Each call builds a new instance on the application context; none holds state of its own.
        return new EmailConnectionManager(context.getApplicationContext());
    }

    /** The permissions that listing the accounts needs. */
    public String[] getPermissions() {
        return new String[]{Manifest.permission.GET_ACCOUNTS};
    }

    /** Hands the accounts of each provider to the callback. */
    public void fetchAccounts(Context context, AccountsCallback callback) {
        AccountManager accountManager = AccountManager.get(context);
        Map<EmailProviderType, Account[]> accounts = new EnumMap<>(EmailProviderType.class);
        for (EmailProviderType type : EmailProviderType.values()) {
            // Runs on the calling thread and fills every provider, even those with no accounts.
            accounts.put(type, accountManager.getAccountsByType(type.accountType));
        }
        callback.onAccountsFetched(accounts);
    }

    public void select(Context context, String address, EmailProviderType type, ConnectionCallback callback) {
        PreferenceUtils.putString(context, KEY_ADDRESS, address);
        // The callback hears of the connection before this method returns.
        callback.onConnected(Connection.EMAIL);
    }

    public boolean hasSelectedAddress() {
        // Null from the preferences, the default, means no selection.
        return getSelectedAddress() != null;
    }

    public String getSelectedAddress() {
        return PreferenceUtils.getString(context, KEY_ADDRESS, null);
    }

    public void clearSelection(Context context) {
        PreferenceUtils.remove(context, KEY_ADDRESS);
    }
}
