// Stand-in for the Fyber SDK's request errors (the Fyber SDK is not served).
package com.fyber.requesters;

public enum RequestError {
    DEVICE_NOT_SUPPORTED("Only devices running Android API level 14 or above are supported"),
    UNKNOWN_ERROR("An unknown error occurred");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
