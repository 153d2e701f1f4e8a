// Stand-in for AdColony's obfuscated rewarded-ad listener (not served): h filled, a(zone) not
// filled, g opened, d closed, c clicked, e expiring, f left the app, a(ad, id, type) purchase.
package com.adcolony.sdk;

public abstract class h {
    public abstract void h(g ad);

    public void a(m zone) {
    }

    public void a(g ad, String productId, int engagementType) {
    }

    public void c(g ad) {
    }

    public void d(g ad) {
    }

    public void e(g ad) {
    }

    public void f(g ad) {
    }

    public void g(g ad) {
    }
}
