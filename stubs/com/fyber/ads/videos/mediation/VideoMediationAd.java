// Stand-in for the Fyber SDK's rewarded-video base (the Fyber SDK is not served).
package com.fyber.ads.videos.mediation;

import android.app.Activity;
import android.content.Context;
import com.fyber.ads.MediationAd;

public class VideoMediationAd<T> extends MediationAd<T> {
    public VideoMediationAd(T adapter) {
        super(adapter);
    }

    @Override
    public void request(Context context) {
        checkForVideos(context);
    }

    @Override
    public void display(Activity activity) {
        startVideo(activity);
    }

    public void checkForVideos(Context context) {
    }

    public void startVideo(Activity activity) {
    }

    protected void sendValidationResult(TPNVideoValidationResult result) {
        event("validation: " + result);
    }

    protected void videoStarted() {
        event("started");
    }

    protected void videoCompleted() {
        event("completed");
    }

    protected void videoClosed() {
        event("closed");
    }

    protected void videoError() {
        event("error");
    }
}
