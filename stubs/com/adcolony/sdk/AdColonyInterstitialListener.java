// Stand-in for AdColony's interstitial listener (not served): h filled, a(zone) not filled,
// g opened, d closed, c clicked, e expiring, f left the app, a(ad, id, type) in-app purchase.
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public abstract void h(AdColonyInterstitial ad);

    public void a(AdColonyZone zone) {
    }

    public void g(AdColonyInterstitial ad) {
    }

    public void d(AdColonyInterstitial ad) {
    }

    public void c(AdColonyInterstitial ad) {
    }

    public void e(AdColonyInterstitial ad) {
    }

    public void f(AdColonyInterstitial ad) {
    }

    public void a(AdColonyInterstitial ad, String productId, int engagementType) {
    }
}
