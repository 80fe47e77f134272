package com.elravo.cloudraiders;

/**
 * The referral/analytics events of the game, and the overlay's (Funzay) key, secret and server
 * address, which FunValuesProvider reads. The address is a setting: set it before the overlay
 * starts. The referral/analytics service is not linked in, so the events only go to the log.
 */
public class ReferralHelper {

	/**
	 * Read by FunValuesProvider, so all three must be set before the overlay starts.
	 */
	public static String mRef_FunKey = "";
	public static String mRef_FunSecret = "";
	public static String mRef_FunServer = "";

	/** The social network the player last used. */
	public static String mCurrentSocnet = "";

	private static final String TAG = "REF";

	public static void SetCurrentSocnet(String theSocnet) {
		mCurrentSocnet = theSocnet;
		IntLog.d(TAG, "Socnet: " + theSocnet);
	}

	public static void ReportLoadingTime(int theTicks) {
		IntLog.d(TAG, "Loading time: " + theTicks);
	}

	public static void ReportScreen(String theScreen) {
		IntLog.d(TAG, "Screen: " + theScreen);
	}

	public static void OnSocnetPosted(int theNetwork, int theReason) {
		IntLog.d(TAG, "Posted to " + theNetwork + ", reason " + theReason);
	}

	public static void OnTutorialComplete() {
		IntLog.d(TAG, "Tutorial complete");
	}

	public static void OnLevelUpEvent(int theLevel) {
		IntLog.d(TAG, "Level up: " + theLevel);
	}

	public static void OnLoginFacebook() {
		IntLog.d(TAG, "Facebook login, socnet " + mCurrentSocnet);
	}
}
