/*
 * Tells the list screen whether a load ended with any promo ids listed.
 */
package se.prirevo.app.list;

public interface LoadStateListener {
    void onLoadStateChanged(boolean itemsExist);
}
