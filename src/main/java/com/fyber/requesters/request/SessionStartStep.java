package com.fyber.requesters.request;

/**
 * <p>{@link com.fyber.requesters.request.RequestSession} setup step that starts the session on its URL parameters.</p>
 */
public final class SessionStartStep implements RequestModifier {
    @Override
    public final void apply(RequestBuilder request, RequestSession requestSession) {
        // Runs only when ID 8 is in the request's list. Its position in that list decides what
        // runs before it.
        requestSession.getUrlBuilder().startSession();
    }
}
