// Stand-in for AdColony's app options (not served): b origin store, c GDPR consent, d mediation
// network, e user id.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public final Map<String, String> values = new HashMap<>();

    public AdColonyAppOptions b(String store) {
        values.put("origin_store", store);
        return this;
    }

    public AdColonyAppOptions c(String consent) {
        values.put("gdpr_consent", consent);
        return this;
    }

    public AdColonyAppOptions d(String network) {
        values.put("mediation_network", network);
        return this;
    }

    public AdColonyAppOptions e(String userId) {
        values.put("user_id", userId);
        return this;
    }
}
