/*
 * Posts the player's score through FBInterface and relays friend-list results to a single static
 * FFFListener shared by all instances. onComplete hands the response to the listener only when an
 * fbid local setting exists, and otherwise stores it under fb_friends; each exception handler
 * reports an empty failed result with a null ID. The listener is cleared right after each call, so
 * one registration gets at most one FriendsLoaded.
 */
package com.elravo.cloudraiders;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookFriendsFinder {

    protected static FFFListener    mListener   = null;

    /**
     * The score is dropped silently when logged out.
     */
    public static void SetFacebookScore(long theScoreArg) {
        if (SDLActivity.mSingleton.mFB.IsLoggedIn())
            MakeScoreRequestNow(theScoreArg);
    }

    /** Posts score=theScore to me/scores; its answer reaches the engine under request id -1, an id the engine never uses. */
    public static void MakeScoreRequestNow(long theScore) {
        Bundle aParams = new Bundle();
        aParams.putString("score", String.valueOf(theScore));
        SDLActivity.mSingleton.mFB.MakeAPICall("me/scores", aParams, "POST", -1);
    }

    public static void GetFriends(FFFListener theListener) {
    }

    public void onComplete(String response, Object state) {
        if (mListener != null) {
            // Without a stored fbid, the listener is neither called nor cleared, so it still waits
            // for a later response.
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
