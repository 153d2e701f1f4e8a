package se.prirevo.engine.prirevo.connection;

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
        for (Connection connection : values()) {
            if (connection.key.equals(key)) {
                return connection;
            }
        }
        return null;
    }
}
