// Stand-in for AdColony's obfuscated rewarded ad (not served): n shows it on the main looper
// (opened, reward, closed), m tells whether it expired.
package com.adcolony.sdk;

public class g {
    private final h listener;

    g(h listener) {
        this.listener = listener;
    }

    public boolean m() {
        return false;
    }

    public boolean n() {
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.g(g.this);
                if (a_2.rewardListener != null) {
                    a_2.rewardListener.a(new k(true, 1));
                }
                listener.d(g.this);
            }
        });
        return true;
    }
}
