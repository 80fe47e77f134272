// Stand-in for Google Play services' GoogleAuthUtil: the token for the scope comes from the device's
// AccountManager for the named Google account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                try {
                    // A token that needs consent returns null here and ends in IOException, not
                    // UserRecoverableAuthException as in Play services.
                    String token = manager.blockingGetAuthToken(account, scope, true);
                    if (token != null) {
                        return token;
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }
        throw new IOException("No token for " + accountName);
    }
}
