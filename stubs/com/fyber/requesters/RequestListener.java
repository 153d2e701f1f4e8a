// Stand-in for the Fyber SDK's request listener (the Fyber SDK is not served).
package com.fyber.requesters;

public interface RequestListener {
    void onRequestError(RequestError error);
}
