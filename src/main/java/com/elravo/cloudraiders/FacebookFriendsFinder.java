package com.elravo.cloudraiders;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The listener is static, so it is shared by all instances. Each handler notifies it at most once
 * and then drops it.
 */
public class FacebookFriendsFinder {

    protected static FFFListener    mListener   = null;

    public static void SetFacebookScore(long theScoreArg) {
    }

    public static void MakeScoreRequestNow(long theScore) {
    }

    public static void GetFriends(FFFListener theListener) {
    }

    public void onComplete(String response, Object state) {
        if (mListener != null) {
            // With no stored fbid, the response is cached and the listener is kept for a later
            // call, rather than being notified.
            final String aFBID = LocalSettings.GetSetting("fbid", null);
            if (aFBID != null)
            {
                mListener.FriendsLoaded(response, true, aFBID);
                mListener = null;
            }
            else
            {
                LocalSettings.SetSetting("fb_friends", response);
            }
        }
    }

    /**
     * Every failure reports an empty result with successful set to false, then clears the
     * listener.
     */
    public void onIOException(IOException e, Object state) {
        if (mListener != null)
            mListener.FriendsLoaded("", false, null);
        mListener = null;
    }

    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        if (mListener != null)
            mListener.FriendsLoaded("", false, null);
        mListener = null;
    }

    public void onMalformedURLException(MalformedURLException e, Object state) {
        if (mListener != null)
            mListener.FriendsLoaded("", false, null);
        mListener = null;
    }
}
