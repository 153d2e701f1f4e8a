/*
 * A single callback with no arguments, so it tells nothing about which list or item.
 */
package se.prirevo.app.list;

/**
 * Called by the list fragment when the first item is visible and the list is not being touched.
 */
public interface ListTopListener {
    void onListTopReached();
}
