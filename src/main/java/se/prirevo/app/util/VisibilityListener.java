package se.prirevo.app.util;

/**
 * Told when something is shown and when it is hidden.
 */
public interface VisibilityListener {
    void onShow();
    void onHide();
}
