package com.fyber.requesters.request;

import com.fyber.utils.RequestParameters;
import com.fyber.utils.StringUtils;

import java.util.UUID;

/**
 * <p>Generates a request ID if the request has none, and copies the placement ID, request ID and
 * custom parameters to the URL parameters.</p>
 */
public final class RequestIdAssigner implements RequestModifier {
    @Override
    public final void apply(RequestBuilder builder, RequestSession requestSession) {
        String requestId = builder.getRequestId();

        // An existing request ID is kept. A new one is written back so the builder and the URL
        // agree.
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            builder.setRequestId(requestId);
        }

        final RequestParameters urlBuilder = requestSession.getUrlBuilder();
        urlBuilder.setPlacementId(builder.placementId);
        // The URL cache flag follows the builder's cacheEnabled.
        urlBuilder.setCacheEnabled(builder.isCacheEnabled());
        urlBuilder.setRequestId(requestId);
        urlBuilder.setCustomParams(builder.getCustomParams());
    }
}
