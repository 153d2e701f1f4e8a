/*
 * Returns Glide's shared instance and request managers cast to AppRequestManager; the cast works
 * only when Glide is configured to build AppRequestManager instances, and otherwise throws
 * ClassCastException.
 */
package se.prirevo.app.network;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    public static Glide getGlide(Context context) {
        return Glide.get(context);
    }

    public static AppRequestManager getRequestManager(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager getRequestManager(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }
}
