// Stand-in for the Fyber SDK's id exception (the Fyber SDK is not served).
package com.fyber.exceptions;

public class IdException extends RuntimeException {
    public IdException(String message) {
        super(message);
    }
}
