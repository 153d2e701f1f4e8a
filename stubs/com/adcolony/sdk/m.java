// Stand-in for AdColony's obfuscated zone (not served): c is its id.
package com.adcolony.sdk;

public class m {
    private final String id;

    m(String id) {
        this.id = id;
    }

    public String c() {
        return id;
    }
}
