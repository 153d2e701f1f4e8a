// Stand-in for the Fyber SDK's rewarded-video request stage (the Fyber SDK is not served).
package com.fyber.requesters.request;

public final class VideoConfigurer implements RequestModifier {
    @Override
    public void apply(RequestBuilder builder, RequestSession requestSession) {
        requestSession.getUrlBuilder().put("rewarded", "1").put("ad_format", "video");
        builder.putExtra("TRACKING_URL_KEY", "video_tracking");
    }
}
