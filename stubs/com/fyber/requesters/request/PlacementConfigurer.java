// Stand-in for the Fyber SDK's placement request stage (the Fyber SDK is not served).
package com.fyber.requesters.request;

public final class PlacementConfigurer implements RequestModifier {
    @Override
    public void apply(RequestBuilder builder, RequestSession requestSession) {
        requestSession.putParam("placement_id", builder.getPlacementId());
    }
}
