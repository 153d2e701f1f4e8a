package com.fyber.requesters.request;

import com.fyber.ads.AdFormat;

/**
 * <p>{@link com.fyber.requesters.request.RequestSession} setup step for offer wall requests. Stores
 * {@link AdFormat#OFFER_WALL} in the request extras.</p>
 */
public final class OfferWallConfigurer implements RequestModifier {

    @Override
    public final void apply(RequestBuilder builder, RequestSession requestSession) {
        // Unlike banner and interstitial, this step sets no URL parameters; only the extras
        // change.
        builder.putExtra("AD_FORMAT", AdFormat.OFFER_WALL);
    }
}
