// Stand-in for the Fyber SDK's obfuscated rewarded-video base (the Fyber SDK is not served):
// a(Context) checks, a(Activity) shows; g closed, h error, i started, j completed.
package com.fyber.ads.videos.mediation;

import android.app.Activity;
import android.content.Context;
import com.fyber.ads.MediationAd;

public class a_2<T> extends MediationAd<T> {
    public a_2(T adapter) {
        super(adapter);
    }

    @Override
    public void request(Context context) {
        a(context);
    }

    @Override
    public void display(Activity activity) {
        a(activity);
    }

    public void a(Context context) {
    }

    public void a(Activity activity) {
    }

    protected void a(TPNVideoValidationResult result) {
        event("validation: " + result);
    }

    protected void g() {
        event("closed");
    }

    protected void h() {
        event("error");
    }

    protected void i() {
        event("started");
    }

    protected void j() {
        event("completed");
    }
}
