// Stand-in for the Fyber SDK's obfuscated interstitial base (the Fyber SDK is not served):
// a(Context) loads, a(Activity) shows; b..h are its callbacks.
package com.fyber.ads.interstitials.d;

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

    protected void a(Context context) {
    }

    public void a(Activity activity) {
    }

    protected void b(String message) {
        event("show error: " + message);
    }

    protected void c(String message) {
        event("request error: " + message);
    }

    protected void d() {
        event("clicked");
    }

    protected void e() {
        event("closed");
    }

    protected void f() {
        event("shown");
    }

    protected void g() {
        event("available");
    }

    protected void h() {
        event("not available");
    }
}
