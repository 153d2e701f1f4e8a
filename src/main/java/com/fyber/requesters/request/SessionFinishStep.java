package com.fyber.requesters.request;

/**
 * <p>{@link com.fyber.requesters.request.RequestSession} setup step that finishes the session on its URL parameters.</p>
 */
public final class SessionFinishStep implements RequestModifier {
    @Override
    public final void apply(RequestBuilder request, RequestSession requestSession) {
        // Runs only when ID 7 is listed. Nothing pairs it with the start step, so the ID list
        // decides the order.
        requestSession.getUrlBuilder().finishSession();
    }
}
