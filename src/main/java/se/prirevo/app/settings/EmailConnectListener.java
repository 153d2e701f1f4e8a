/*
 * Callback that hands a chosen email provider and address onward.
 */
package se.prirevo.app.settings;

import se.prirevo.engine.prirevo.connection.email.EmailProviderType;

public interface EmailConnectListener {

    void onEmailProviderSelected(EmailProviderType emailProvider, String address);
}
