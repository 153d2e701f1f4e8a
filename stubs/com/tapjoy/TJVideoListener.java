// Stand-in for Tapjoy's video listener (not served).
package com.tapjoy;

public interface TJVideoListener {
    void onVideoStart();

    void onVideoError(int errorCode);

    void onVideoComplete();
}
