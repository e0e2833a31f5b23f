// Stand-in for the Facebook SDK (the sign-in service is not here): Facebook refused the sign-in.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
