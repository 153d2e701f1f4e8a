// Stand-in for the Fyber SDK's second rewarded-video base (the Fyber SDK is not served): validate
// and show, reporting through the VideoMediationAd callbacks.
package com.fyber.ads.videos.mediation;

import android.app.Activity;
import android.content.Context;

public class VideoMediationAdapter<T> extends VideoMediationAd<T> {
    public VideoMediationAdapter(T adapter) {
        super(adapter);
    }

    @Override
    public void checkForVideos(Context context) {
        validate(context);
    }

    @Override
    public void startVideo(Activity activity) {
        show(activity);
    }

    public void validate(Context context) {
    }

    public void show(Activity activity) {
    }

    protected void reportResult(TPNVideoValidationResult result) {
        sendValidationResult(result);
    }

    protected void onStarted() {
        videoStarted();
    }

    protected void onCompleted() {
        videoCompleted();
    }

    protected void onDismissed() {
        videoClosed();
    }

    protected void onError() {
        videoError();
    }
}
