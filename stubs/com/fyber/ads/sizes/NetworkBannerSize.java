// Stand-in for the Fyber SDK's network banner size (the Fyber SDK is not served).
package com.fyber.ads.sizes;

public class NetworkBannerSize {
    public final String network;
    public final AdSize size;

    public NetworkBannerSize(String network, AdSize size) {
        this.network = network;
        this.size = size;
    }
}
