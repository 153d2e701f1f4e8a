// Stand-in for the Fyber SDK's GDPR consent request stage (the Fyber SDK is not served): it passes
// the global "gdpr_consent" parameter on.
package com.fyber.requesters.request;

import com.fyber.Fyber;

public final class ConsentModifier implements RequestModifier {
    @Override
    public void apply(RequestBuilder builder, RequestSession requestSession) {
        Object consent = Fyber.getInstance().getGlobalParam("gdpr_consent");
        if (consent != null) {
            requestSession.getUrlBuilder().put("gdpr_consent", consent.toString());
        }
    }
}
