/*
 * Called when the download service has no running or waiting tasks left.
 */
package se.prirevo.app.download;

import android.content.Context;

public interface IdleListener {
    void onIdle(Context context);
}
