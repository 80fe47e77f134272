package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Facebook login as the overlay asks for it (the page's "fbconnect" command); a game may set its
 * own through FzController.setFacebookProvider.
 */
public interface FacebookProvider {

	void authorize(Activity activity, List<String> permissions, FacebookCallback callback);

	/**
	 * Activity results are passed here so that a provider whose login runs through another
	 * activity can finish it.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	/**
	 * @return the access token of the last successful authorize, or null
	 */
	String getAccessToken();
}
