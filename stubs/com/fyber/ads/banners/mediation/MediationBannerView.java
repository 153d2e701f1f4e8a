// Stand-in for the Fyber SDK's mediated banner view (the Fyber SDK is not served): its events go to
// the banner callback that loaded it.
package com.fyber.ads.banners.mediation;

import android.view.View;

public class MediationBannerView {
    BannerMediationCallback<?> callback;

    public View getView() {
        return null;
    }

    protected void notifyLoaded() {
        tell("view loaded");
    }

    protected void notifyError(String message) {
        tell("view error: " + message);
    }

    protected void notifyInteraction() {
        tell("clicked");
    }

    protected void notifyLeftApplication() {
        tell("left application");
    }

    private void tell(String event) {
        if (callback != null) {
            callback.tell(event);
        }
    }
}
