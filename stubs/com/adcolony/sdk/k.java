// Stand-in for AdColony's obfuscated reward (not served): b success, a amount.
package com.adcolony.sdk;

public class k {
    private final boolean success;
    private final int amount;

    k(boolean success, int amount) {
        this.success = success;
        this.amount = amount;
    }

    public boolean b() {
        return success;
    }

    public int a() {
        return amount;
    }
}
