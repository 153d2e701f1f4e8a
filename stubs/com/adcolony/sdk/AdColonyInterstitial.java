// Stand-in for an AdColony interstitial (not served): show opens it and closes it on the main
// looper.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener listener;
    private boolean cancelled;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Never expires in this stub; a real AdColony interstitial expires after a while.
     */
    public boolean isExpired() {
        return false;
    }

    public boolean show() {
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.g(AdColonyInterstitial.this);
                    listener.d(AdColonyInterstitial.this);
                }
            }
        });
        return true;
    }

    public boolean d() {
        cancelled = true;
        return true;
    }
}
