/*
 * Wraps the older Facebook SDK object to log in with a set of permissions and report the outcome
 * to a FacebookCallback. authorize creates the shared Facebook instance on first use and starts
 * the login. The hosting activity must then pass its results through onActivityResult so the SDK
 * can finish, after which getAccessToken reads the token from that same instance.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider2 implements FacebookProvider {

  private final Logger logger = Logger.getLogger("FacebookProvider3");

  /**
   * Null until the first authorize call, so the other two methods check for null first.
   */
  private volatile Facebook facebook;
  private long lastConnectTime = 0;

  @Override
  public void authorize(final Activity activity, final List<String> permissions, final FacebookCallback callback) {

    if(facebook == null) {
      facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    }

    // Ignore repeated requests made within two seconds of the last one
    if (System.currentTimeMillis() - lastConnectTime >= 2000L) {
      lastConnectTime = System.currentTimeMillis();

      // Only a completed dialog counts as success; SDK errors, dialog errors and user cancellation
      // all report onError.
      Facebook.DialogListener dialogListener = new Facebook.DialogListener() {
        @Override
        public void onComplete(Bundle values) {
                    callback.onSuccess();
        }

        @Override
        public void onFacebookError(FacebookError error) {
                    callback.onError();
        }

        @Override
        public void onError(DialogError e) {
                    callback.onError();
        }

        @Override
        public void onCancel() {
                    callback.onError();
        }
      };

      // The SDK takes permissions as an array, so the list is copied in iteration order.
      int i = 0;
      String[] perms = new String[permissions.size()];
      for(String perm : permissions) {
        perms[i++] = perm;
      }


      try {
        PackageManager pm = activity.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), 0);

        // Passing -1 as the request code makes the SDK log in through its dialog instead of a
        // separate activity, whose result a single-instance activity may not receive.
        if(info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
          facebook.authorize(activity, perms, -1, dialogListener);
        }else {
          facebook.authorize(activity, perms, dialogListener);
        }
      } catch (PackageManager.NameNotFoundException e) {
        // Without the launch mode, fall back to the default login flow.
        logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
        facebook.authorize(activity, perms, dialogListener);
      }

    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if(facebook != null) {
      facebook.authorizeCallback(requestCode, resultCode, data);
    }
  }

  @Override
  public String getAccessToken() {
    return facebook == null ? null : facebook.getAccessToken();
  }

}
