/*
 * Keeps one lazily created shared instance. Each checkConnection call starts a new
 * ConnectivityChecker task on AsyncTask's thread pool with the activity as its Context, wrapping
 * the listener in ConnectionCheckCallback so a failed check shows the retry dialog.
 */
package se.prirevo.app.network;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import se.prirevo.app.util.ConnectivityChecker;
import se.prirevo.app.util.ConnectivityListener;

public class NetworkChecker {
    private static NetworkChecker instance;

    public static NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
        }
        return instance;
    }

    public void checkConnection(AppCompatActivity activity, ConnectivityListener listener) {
        new ConnectivityChecker( new ConnectionCheckCallback(this, listener, activity) ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{activity});
    }
}
