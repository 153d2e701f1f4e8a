package se.prirevo.app.util;

/**
 * Anything that can reload its content on request.
 */
public interface Reloadable {
    void reload();
}
