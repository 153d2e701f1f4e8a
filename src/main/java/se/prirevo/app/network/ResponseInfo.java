package se.prirevo.app.network;

/**
 * Immutable answer of a voucher redemption: the new balance, the credits it added, the item it
 * gave (or null) and the server's message.
 */
public class ResponseInfo {

    public final int credits;
    public final int addedCredits;
    public final String prireVoId;
    public final String message;

    public ResponseInfo( int credits, int addedCredits, String prireVoId, String message ) {
        this.credits = credits;
        this.addedCredits = addedCredits;
        this.prireVoId = prireVoId;
        this.message = message;
    }
}
