// Stand-in for the Fyber SDK's endpoint URLs (the Fyber SDK is not served): the base address is
// the settings' baseUrl, which a run points at this machine.
package com.fyber.utils;

import com.fyber.Fyber;

public final class UrlBuilder {
    public static String forEndpoint(String endpoint) {
        return Fyber.getSettings().baseUrl + endpoint;
    }

    public static String build(String endpoint) {
        return forEndpoint(endpoint == null ? "" : endpoint);
    }
}
