// Stand-in for the Facebook SDK's AccessToken: the token the stand-in sign-in (login.LoginManager) grants.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {
    /**
     * Kept only in memory, so it is lost when the process ends; the Facebook SDK caches the
     * current token on the device.
     */
    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

    private final String token;
    private final Date expires;
    private final Set<String> permissions;

    public AccessToken(String token, Date expires, Set<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = new HashSet<String>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        for (AccessTokenTracker t : new ArrayList<AccessTokenTracker>(trackers)) {
            t.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken permissions:" + permissions + "}";
    }
}
