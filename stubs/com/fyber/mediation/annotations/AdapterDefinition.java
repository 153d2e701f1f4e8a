// Stand-in for the Fyber SDK's adapter annotation (the Fyber SDK is not served).
package com.fyber.mediation.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterDefinition {
    int apiVersion();

    String name();

    String[] sdkFeatures();

    String version();
}
