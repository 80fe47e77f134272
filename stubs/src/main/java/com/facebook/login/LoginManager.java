// Stand-in for the Facebook SDK's LoginManager: a plain stand-in sign-in that grants the asked permissions
// at once with a new token valid for 60 days and answers the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callback manager is ignored; the SDK registers the callback in it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity is ignored, so no login screen opens, whereas the SDK starts its login activity
     * from it.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<String>(permissions);
        if (AccessToken.getCurrentAccessToken() != null) {
            granted.addAll(AccessToken.getCurrentAccessToken().getPermissions());
        }
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), granted);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
