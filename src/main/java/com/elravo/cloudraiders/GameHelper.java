/*
 * The activity calls setup once to create the client and store the listener, then drives it
 * through onStart and onStop, while the client's connection callbacks end in the listener.
 * onStart, beginUserInitiatedSignIn, signOut and the callbacks use mGoogleApiClient or mListener
 * with no null check, so setup must run before any of them.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps one GoogleApiClient connected for the activity and tells the listener how each sign-in ends.
 * onStart connects while mConnectOnStart is set; signOut clears it, signs the player out and disconnects.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity mActivity;
    /**
     * Used only in the setup log line.
     */
    private final int mRequestedClients;
    private GoogleApiClient mGoogleApiClient = null;
    private GameHelperListener mListener = null;
    private boolean mDebugLog = false;
    /**
     * Public so callers can stop onStart from connecting; signOut clears it and
     * beginUserInitiatedSignIn sets it again.
     */
    public boolean mConnectOnStart = true;

    public GameHelper(Activity activity, int clientsToUse)
    {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled)
    {
        mDebugLog = enabled;
    }

    private void debugLog(String message)
    {
        if (mDebugLog)
            IntLog.d("GameHelper", message);
    }

    /**
     * The sign-in shows no screen of its own, so there are no automatic attempts to count.
     */
    public void setMaxAutoSignInAttempts(int max)
    {
        debugLog("setMaxAutoSignInAttempts: " + max);
    }

    public void setup(GameHelperListener listener)
    {
        debugLog("setup: clients " + mRequestedClients);
        mListener = listener;
        // The helper is passed twice so it gets both the connection and the failure callbacks.
        mGoogleApiClient = new GoogleApiClient(mActivity, this, this);
    }

    public GoogleApiClient getApiClient()
    {
        return mGoogleApiClient;
    }

    public boolean isSignedIn()
    {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public void onStart(Activity activity)
    {
        // An already connected client is left alone, so a repeated onStart does not reconnect.
        if (mConnectOnStart && !isSignedIn())
        {
            debugLog("onStart: connecting");
            mGoogleApiClient.connect();
        }
    }

    public void onStop()
    {
        if (isSignedIn())
            mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        debugLog("onActivityResult: " + requestCode + ", " + responseCode);
    }

    public void beginUserInitiatedSignIn()
    {
        mConnectOnStart = true;
        mGoogleApiClient.connect(true);
    }

    public void signOut()
    {
        mConnectOnStart = false;
        // Sign-out is called while the client is still connected, before disconnect.
        mGoogleApiClient.signOut();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        debugLog("onConnected");
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        debugLog("onConnectionSuspended: " + cause);
        // Reconnects straight away after a suspension and does not tell the listener.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        debugLog("onConnectionFailed: " + result.getErrorCode());
        // Every failure is reported as a failed sign-in; nothing here retries it.
        mListener.onSignInFailed();
    }
}
