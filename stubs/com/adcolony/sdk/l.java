// Stand-in for AdColony's obfuscated reward listener (not served).
package com.adcolony.sdk;

public interface l {
    void a(k reward);
}
