/*
 * Links the no-connection dialog back to its check: showing the dialog tells the listener a retry
 * is pending, and hiding it starts a new check through the same NetworkChecker, activity and
 * listener.
 */
package se.prirevo.app.network;

import se.prirevo.app.util.VisibilityListener;

class RetryDialogCallback implements VisibilityListener {
    final ConnectionCheckCallback connectionCheckCallback;

    RetryDialogCallback(ConnectionCheckCallback connectionCheckCallback) {
        this.connectionCheckCallback = connectionCheckCallback;
    }

    @Override
    public void onShow() {
        if (connectionCheckCallback.listener != null) {
            connectionCheckCallback.listener.onConnectionRetry();
        }
    }

    @Override
    public void onHide() {
        connectionCheckCallback.networkChecker.checkConnection(connectionCheckCallback.activity, connectionCheckCallback.listener);
    }
}
