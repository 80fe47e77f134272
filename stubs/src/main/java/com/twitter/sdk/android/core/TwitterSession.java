// Stand-in for Twitter Kit's TwitterSession: the session the stand-in sign-in (TwitterCore.logIn) grants.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String authToken;

    public TwitterSession(String authToken) {
        this.authToken = authToken;
    }

    /**
     * A plain string here; Twitter Kit's session returns a TwitterAuthToken.
     */
    public String getAuthToken() {
        return authToken;
    }
}
