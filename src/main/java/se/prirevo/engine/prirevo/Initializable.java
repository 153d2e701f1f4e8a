/*
 * One call prepares a shared manager with a context.
 */
package se.prirevo.engine.prirevo;

import android.content.Context;

/**
 * A shared manager that a loaded wallpaper needs prepared before it is shown.
 */
public interface Initializable {
    void initialize(Context context);
}
