package com.fyber.requesters.request;

import com.fyber.ads.AdFormat;
import com.fyber.utils.RequestParameters;

/**
 * <p>{@link RequestSession} setup step for banner requests. Marks the request as not rewarded with the
 * ad format `banner`, and stores the banner tracking key and {@link AdFormat#BANNER} in the request extras.</p>
 */
public final class BannerConfigurer implements RequestModifier {
    @Override
    public final void apply(RequestBuilder builder, RequestSession requestSession) {
        final RequestParameters urlBuilder = requestSession.getUrlBuilder();
        // URL values are strings, so the flag is "0". The extras hold the typed AdFormat.
        urlBuilder.put("rewarded", "0");
        urlBuilder.put("ad_format", "banner");
        // Each format stores its own tracking key, so banner and interstitial tracking stay apart.
        builder.putExtra("TRACKING_URL_KEY", "banner_tracking");
        builder.putExtra("AD_FORMAT", AdFormat.BANNER);
    }
}
