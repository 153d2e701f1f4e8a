/*
 * Waits off the main thread for up to about 10 seconds for an active network connection. It then
 * reports on the main thread whether one was found. `doInBackground` polls through
 * `waitForConnection`, and `onPostExecute` hands the result to the listener given at construction.
 * Only the first `Context` passed to `execute` is used.
 */
package se.prirevo.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

public class ConnectivityChecker extends AsyncTask<Context, Void, Boolean> {
    private ConnectivityListener listener;

    public ConnectivityChecker(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        return waitForConnection(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onConnectionResult(result);
    }

    private boolean waitForConnection(Context context) {
        // No context or no connectivity service counts as not connected.
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo;
        // Polls every 250 ms until connected or until 10000 ms of uptime have passed, so about 40
        // checks at most.
        long startTime = SystemClock.uptimeMillis();
        do {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                break;
            }

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // An interrupt is only logged; polling goes on until the deadline.
                Logger.log("Failed to wait for another connection attempt.", e);
            }
        } while (SystemClock.uptimeMillis() - startTime < 10000);
        // Uses the last poll's result, so a connection found on the final check still counts.
        return networkInfo != null && networkInfo.isConnected();
    }
}
