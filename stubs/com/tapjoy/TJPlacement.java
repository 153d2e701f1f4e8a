// Stand-in for a Tapjoy placement (not served): requestContent fills it on the main looper;
// showContent shows it there, plays the video to its end and dismisses it.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean ready;
    private String mediationName;
    private String adapterVersion;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public boolean isContentReady() {
        return ready;
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    /**
     * Always succeeds, unlike Tapjoy, which can call onRequestFailure instead.
     */
    public void requestContent() {
        Tapjoy.MAIN.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    /**
     * Show, video and dismiss all run in one post, where Tapjoy spaces them over the user's
     * viewing.
     */
    public void showContent() {
        ready = false;
        Tapjoy.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (Tapjoy.videoListener != null) {
                    Tapjoy.videoListener.onVideoStart();
                    Tapjoy.videoListener.onVideoComplete();
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
