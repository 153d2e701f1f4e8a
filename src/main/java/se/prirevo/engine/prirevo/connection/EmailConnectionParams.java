/*
 * The pair handed to Connection.connect, which passes both fields on to the email manager's
 * select.
 */
package se.prirevo.engine.prirevo.connection;

import se.prirevo.engine.prirevo.connection.email.EmailProviderType;

/**
 * The email account a connection is made to: its address and its provider.
 */
public class EmailConnectionParams {
    public final String address;
    public final EmailProviderType providerType;

    public EmailConnectionParams(String address, EmailProviderType providerType) {
        this.address = address;
        this.providerType = providerType;
    }
}
