/*
 * Logs in with the Session-based Facebook SDK, asking for publish permissions and reporting the
 * outcome to a FacebookCallback. authorize builds a fresh Session that does not cache its token
 * and temporarily installs it as the active session, so onActivityResult can route the login
 * activity's result to it. Its status callback saves the token and restores the previous active
 * session once the login opens or closes.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class FacebookProvider3 implements FacebookProvider {

  /**
   * Static, so every instance sends the same legacy flag with its open requests.
   */
  private static boolean IsLegacy = false;

  private volatile Session lastSession;

  /**
   * Empty rather than null until a login succeeds, and kept after later failed attempts.
   */
  private volatile String token = "";

  private long lastConnectTime = 0;

  @Override
  public void authorize(final Activity activity, List<String> permissions, final FacebookCallback callback) {
    Session session = new Session.Builder(activity)
            .setApplicationId("YOUR_FACEBOOK_APP_ID")
            .setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();

    // Ignore repeated requests made within two seconds of the last one
    if (System.currentTimeMillis() - lastConnectTime >= 2000L) {
      lastConnectTime = System.currentTimeMillis();
      lastSession = Session.getActiveSession();
      Session.setActiveSession(session);

      Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
          // Intermediate states such as opening are ignored; only the first opened or closed state
          // reports, since the callback then detaches itself.
          if (state.isOpened()) {
            token = session.getAccessToken();
            callback.onSuccess();
            session.removeCallback(this);
            Session.setActiveSession(lastSession);
          } else if (state.isClosed()) {
            callback.onError();
            session.removeCallback(this);
            Session.setActiveSession(lastSession);
          }
        }
      };

      Session.OpenRequest openRequest = new Session.OpenRequest(activity)
              .setPermissions(permissions)
              .setCallback(sessionCallback);

      openRequest.setIsLegacy(IsLegacy);

      session.openForPublish(openRequest);

    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Session connectedSession = Session.getActiveSession();
    if(connectedSession != null) {
      connectedSession.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  @Override
  public String getAccessToken() {
    return token;
  }

}
