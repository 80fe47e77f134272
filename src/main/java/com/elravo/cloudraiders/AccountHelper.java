/*
 * Builds one string from the device's Google account names plus a stored Facebook email, and can
 * return the first Google account name either in full or cut at the at sign. SetFBEmail writes the
 * Facebook email both to the static field and to LocalSettings under "fb_email". GetEmails reloads
 * it from that setting before each use, so the stored setting decides what ends up in the result.
 * Both account lookups need SDLActivity.mSingleton to be set. The callback-style instance methods
 * only log.
 */
package com.elravo.cloudraiders;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AccountHelper {
	
	protected static String mFacebookEmail = "";
	
	public static void SetFBEmail(String theEmail) {
		mFacebookEmail = theEmail;
		LocalSettings.SetSetting("fb_email", mFacebookEmail);
	}
	
	/**
	 * Each Google account is prefixed with "~~~" and the Facebook email follows "~~~~". With
	 * accounts a@x and b@y and Facebook email f@z the result is "~~~a@x~~~b@y~~~~f@z". Any
	 * exception yields an empty string.
	 */
	public static String GetEmails() {
		String aCachedEmails = "";
		try {
			mFacebookEmail = LocalSettings.GetSetting("fb_email", "");

			AccountManager aAccountManager = AccountManager.get(SDLActivity.mSingleton);
			String aEmails = "";
			Account[] aAccounts = aAccountManager.getAccountsByType("com.google"); 
			for (int i=0; i<aAccounts.length; i++)
			{
				aEmails = aEmails + "~~~" + aAccounts[i].name;
			}
			aCachedEmails = aEmails + "~~~~" + mFacebookEmail;
			IntLog.d("EM", "Got following emails and sending to server: "+aCachedEmails);
		}
		catch(Exception ex) { 
			IntLog.d("EM", "Can't get emails, reason: "+ex.toString()); 
		}
		
		return aCachedEmails;
	}
    
	public void onComplete(final String response, final Object state) {
	}
	
	
	public void onIOException(final IOException e, final Object state) {
		IntLog.d("EM", "onIOException");
	}

	public void onFileNotFoundException(final FileNotFoundException e,
			final Object state) {
		IntLog.d("EM", "onFileNotFoundException");
	}

	public void onMalformedURLException(final MalformedURLException e,
			final Object state) {
		IntLog.d("EM", "onMalformedURLException");
	}
	
	public static String GetPrefferedGoogleAccountID(boolean theFullID) {
		AccountManager aAccountManager = AccountManager.get(SDLActivity.mSingleton);
		Account[] aAccounts = aAccountManager.getAccountsByType("com.google");
		if (aAccounts.length > 0) {
			if (theFullID==false) {
				return aAccounts[0].name.split("\\@")[0];
			}
			else {
				return aAccounts[0].name;
			}
		}
		else {
			return "";
		}
	}

}
