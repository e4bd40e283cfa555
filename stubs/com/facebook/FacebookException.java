// Stand-in for the Facebook SDK (a sign-in and social service not had here): an error that the answer reported.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
