// Stand-in for the Fyber SDK's network banner size annotation (the Fyber SDK is not served).
package com.fyber.mediation.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MediationNetworkBannerSize {
    String value();
}
