// Stand-in for the rewarded-video ad network behind VideoAds: no ad network is linked in, so
// every load answers "no video" and nothing is ever shown or rewarded.
package com.elravo.cloudraiders;

import android.app.Activity;

public class VideoAds {

	public static void VideoLoad(Activity theActivity, String theAdUnit, int theSessionID) {
		IntLog.d("VideoAds", "No video for " + theAdUnit);
		SDLMain.mcVideoLoad(theAdUnit, theSessionID, 0);
	}

	public static void VideoShow(Activity theActivity, String theAdUnit, int theSessionID) {
		IntLog.d("VideoAds", "Nothing to show for " + theAdUnit);
	}
}
