// Stand-in for the Fyber SDK's obfuscated mediation adapter base (the Fyber SDK is not served):
// c name, e version, a/b/f the banner, interstitial and rewarded video, a(int) GDPR, d user id.
package com.fyber.mediation;

import com.fyber.Fyber;
import java.util.Map;

public class d_2 {
    public static <T> T a(Map<String, Object> config, String key, T fallback, Class<T> type) {
        return MediationAdapter.getConfigOrDefault(config, key, fallback, type);
    }

    public String c() {
        return null;
    }

    public String e() {
        return null;
    }

    public com.fyber.ads.banners.mediation.b_2<?> a() {
        return null;
    }

    public com.fyber.ads.interstitials.d.a_2<?> b() {
        return null;
    }

    public com.fyber.ads.videos.mediation.a_2<?> f() {
        return null;
    }

    protected void a(int consent) {
    }

    public String d() {
        return Fyber.getSettings().userId;
    }
}
