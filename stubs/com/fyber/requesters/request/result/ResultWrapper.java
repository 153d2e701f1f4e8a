// Stand-in for the Fyber SDK's request result: status 0 success, 1 failure (the Fyber SDK is not
// served).
package com.fyber.requesters.request.result;

public class ResultWrapper<A, B> {
    private final int status;
    private final Object value;

    public ResultWrapper(int status, Object value) {
        this.status = status;
        this.value = value;
    }

    public int getStatus() {
        return status;
    }

    public Object getValue() {
        return value;
    }
}
