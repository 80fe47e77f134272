package com.elravo.cloudraiders;

/**
 * Events the game sends about the player.
 */
public class EventCall {

	/** The install referrer stored under Referrer_settings, or "" before one is known. */
	public static String GetRef() {
		// Needs SDLActivity.onCreate to have run; mode 0 is the app-private file ReferrerReceiver
		// writes.
		return SDLActivity.mSingleton.getSharedPreferences("Referrer_settings", 0).getString("referrer", "");
	}
}
