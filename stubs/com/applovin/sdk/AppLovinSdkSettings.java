// Stand-in for AppLovin's SDK settings (8.x API, not served in that form).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verbose;

    public void setVerboseLogging(boolean verbose) {
        this.verbose = verbose;
    }
}
