package se.prirevo.app.network;

/**
 * Immutable holder of a code, level, key and value.
 */
public class ResponseInfo {

    public final int code;
    public final int level;
    public final String key;
    public final String value;

    public ResponseInfo( int code, int level, String key, String value ) {
        this.code = code;
        this.level = level;
        this.key = key;
        this.value = value;
    }
}
