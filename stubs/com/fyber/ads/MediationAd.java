// Stand-in for the part of the Fyber SDK that holds a mediated ad (the Fyber SDK is not served):
// the adapter, the host's request and display calls, and the events it tells the host.
package com.fyber.ads;

import android.app.Activity;
import android.content.Context;

public abstract class MediationAd<T> {
    protected final T adapter;
    private Listener listener;

    protected MediationAd(T adapter) {
        this.adapter = adapter;
    }

    public final MediationAd<T> setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** The host asks the network for an ad. */
    public abstract void request(Context context);

    /** The host shows the ad it was told is ready. */
    public abstract void display(Activity activity);

    protected final void event(String event) {
        if (listener != null) {
            listener.onAdEvent(this, event);
        }
    }

    public interface Listener {
        void onAdEvent(MediationAd<?> ad, String event);
    }
}
