/*
 * Called once per fetch with the whole map, not once per provider.
 */
package se.prirevo.engine.prirevo.connection.email;

import android.accounts.Account;

import java.util.Map;

/**
 * Receives the device's email accounts, per provider (an empty array where a provider has none).
 */
public interface AccountsCallback {
    void onAccountsFetched(Map<EmailProviderType, Account[]> accounts);
}
