/*
 * Email providers, each tied to the AccountManager account type used to list its accounts.
 */
package se.prirevo.engine.prirevo.connection.email;

/**
 * An email provider, by the type of its accounts in the device's AccountManager.
 */
public enum EmailProviderType {
    GOOGLE("com.google"),
    EXCHANGE("com.android.exchange"),
    IMAP("com.android.email");

    public final String accountType;

    EmailProviderType(String accountType) {
        this.accountType = accountType;
    }
}
