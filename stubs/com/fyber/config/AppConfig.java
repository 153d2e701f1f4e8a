// Stand-in for the Fyber SDK's app settings (the Fyber SDK is not served). baseUrl is where its
// requests go; a run points it at this machine.
package com.fyber.config;

public class AppConfig {
    public String appId;
    public String userId;
    public String baseUrl = System.getProperty("fyber.base.url", "http://localhost:8089/");

    public AppConfig appConfig() {
        return this;
    }

    /** In this stand-in, advertiser app ids are the ones marked "adv:". */
    public static boolean isAdvertiserAppId(String appId) {
        return appId != null && appId.startsWith("adv:");
    }
}
