// Stand-in for Twitter Kit's TwitterCore: a plain stand-in sign-in that grants a session with a new token at
// once and answers the callback on the main thread.
package com.twitter.sdk.android.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public void logIn(Activity activity, final Callback<TwitterSession> callback) {
        // Ignores the activity and asks no one, where Twitter Kit opens a sign-in screen.
        final TwitterSession session = new TwitterSession(UUID.randomUUID().toString().replace("-", ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                sessionManager.setActiveSession(session);
                callback.success(new Result<TwitterSession>(session, null));
            }
        });
    }

    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
