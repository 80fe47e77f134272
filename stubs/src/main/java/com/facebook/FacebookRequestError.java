// Stand-in for the Facebook SDK's FacebookRequestError: a Graph error answer or a failed connection.
package com.facebook;

public final class FacebookRequestError {
    private final int httpStatus;
    private final String message;

    FacebookRequestError(int httpStatus, String message) {
        this.httpStatus = httpStatus;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + httpStatus + ", errorMessage: " + message + "}";
    }
}
