/*
 * Receives the result of a connectivity check for an activity. On success it forwards to the
 * wrapped listener; on failure it puts a no-connection dialog at the front of the DialogQueue
 * instead. The dialog's RetryDialogCallback reads this object's fields to run the check again with
 * the same activity and listener.
 */
package se.prirevo.app.network;

import se.prirevo.app.R;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.dialog.NoConnectionDialog;
import se.prirevo.app.util.ConnectivityListener;

import androidx.appcompat.app.AppCompatActivity;

class ConnectionCheckCallback implements ConnectivityListener {
    final NetworkChecker networkChecker;
    final ConnectivityListener originalListener;
    final AppCompatActivity activity;

    ConnectivityListener listener;

    ConnectionCheckCallback(NetworkChecker networkChecker, ConnectivityListener listener, AppCompatActivity activity) {
        this.networkChecker = networkChecker;
        this.originalListener = listener;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onConnectionResult(boolean result) {
        // A finishing activity gets neither dialog nor callback, so no dialog is queued for a
        // closing screen.
        if (activity.isFinishing()) return;
        if (!result) {
            DialogQueue.getInstance().enqueueFirst(NoConnectionDialog.newInstance(
                    R.drawable.no_internet_connection,
                    activity.getString(R.string.no_internet_connection_title),
                    activity.getString(R.string.no_internet_connection_body),
                    activity.getString(R.string.no_internet_connection_btn_text),
                    activity.getString(R.string.no_internet_connection_btn_close_text),
                    new RetryDialogCallback(this)
            ), activity);
        } else {
            if (listener != null) {
                // Only a true result reaches the listener; a failure is never reported to it as
                // false.
                listener.onConnectionResult(result);
            }
        }
    }

    @Override
    public void onConnectionRetry() {
        if (listener != null) {
            listener.onConnectionRetry();
        }
    }
}
