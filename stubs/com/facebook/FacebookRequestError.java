// Stand-in for the Facebook SDK (a sign-in and social service not had here): the error of a graph request.
package com.facebook;

public final class FacebookRequestError {
    private final String message;

    public FacebookRequestError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
