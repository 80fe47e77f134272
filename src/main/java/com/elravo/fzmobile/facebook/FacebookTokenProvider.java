package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * The overlay's default FacebookProvider: it has no Facebook login of its own and no token, so
 * every authorize ends in onError (the page then gets null) until the game sets a provider.
 */
public class FacebookTokenProvider implements FacebookProvider {

	@Override
	public void authorize(Activity activity, List<String> permissions, FacebookCallback callback) {
		// Fails at once, on the caller's thread, without touching permissions. callback must not
		// be null.
		callback.onError();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getAccessToken() {
		return null;
	}
}
