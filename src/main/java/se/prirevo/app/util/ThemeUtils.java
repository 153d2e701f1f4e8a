/*
 * Static helpers that read a color from the current theme and the status bar height from the
 * system's dimension resources.
 */
package se.prirevo.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Values read from the current theme and the system resources.
 */
public class ThemeUtils {

    /** The color a theme attribute resolves to. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points to a color resource
        // gives the color itself. An attribute that does not resolve leaves data at 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The system's status bar height, or 0 where the system names none. */
    public static int getStatusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
