// Stand-in for an AdColony zone (not served): c is its id.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String id;

    AdColonyZone(String id) {
        this.id = id;
    }

    public String c() {
        return id;
    }
}
