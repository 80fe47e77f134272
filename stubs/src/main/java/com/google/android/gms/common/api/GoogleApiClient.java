// Stand-in for Google Play services' GoogleApiClient: a plain stand-in sign-in. connect() signs in with the
// first Google account on the device and fails with SIGN_IN_REQUIRED when there is none, or after signOut()
// until a user-initiated connect(true) (kept on the device); the answer comes on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private String accountName;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        connect(false);
    }

    /** userInitiated: the player asked to sign in, so a sign-out no longer holds. */
    public void connect(final boolean userInitiated) {
        // Each call answers again, even when already connected; Play services ignores connect() on
        // a client that is connected or connecting.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                SharedPreferences signIn = context.getSharedPreferences("gms_sign_in", 0);
                if (accounts.length > 0 && (userInitiated || !signIn.getBoolean("signed_out", false))) {
                    signIn.edit().remove("signed_out").commit();
                    accountName = accounts[0].name;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    /** The player signs out: connects that are not user-initiated fail until the player signs in again. */
    public void signOut() {
        context.getSharedPreferences("gms_sign_in", 0).edit().putBoolean("signed_out", true).commit();
    }

    public void disconnect() {
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public Context getContext() {
        return context;
    }

    /** The signed-in Google account's name. */
    public String getAccountName() {
        return accountName;
    }
}
