// Stand-in for the Fyber SDK's cacheable ad (the Fyber SDK is not served).
package com.fyber.ads;

public interface CacheableAd {
    boolean isCacheable();
}
