/*
 * Callback reporting the ResolveInfo of the app a user picked.
 */
package se.prirevo.app.settings;

import android.content.pm.ResolveInfo;

public interface ResolveInfoCallback {

    void onAppSelected(ResolveInfo resolveInfo);
}
