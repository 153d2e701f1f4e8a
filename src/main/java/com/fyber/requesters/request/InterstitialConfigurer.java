package com.fyber.requesters.request;

import com.fyber.ads.AdFormat;
import com.fyber.utils.RequestParameters;

/**
 * <p>{@link com.fyber.requesters.request.RequestSession} setup step for interstitial requests. Marks the
 * request as not rewarded with the ad format `interstitial`, and stores the interstitial tracking key and
 * {@link AdFormat#INTERSTITIAL} in the request extras.</p>
 */
public final class InterstitialConfigurer implements RequestModifier {

    @Override
    public final void apply(RequestBuilder builder, RequestSession requestSession) {
        final RequestParameters urlBuilder = requestSession.getUrlBuilder();
        // Same URL values as BannerConfigurer except the format name.
        urlBuilder.put("rewarded", "0");
        urlBuilder.put("ad_format", "interstitial");
        // Each format stores its own tracking key, so interstitial tracking stays apart from
        // banner tracking.
        builder.putExtra("TRACKING_URL_KEY", "interstitial_tracking");
        builder.putExtra("AD_FORMAT", AdFormat.INTERSTITIAL);
    }

}
