// Stand-in for Google's License Verification Library (LVL). There is no licence server: every
// check is refused (Policy.NOT_LICENSED), so the game's licence check stays in force.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * Refuses at once on the caller's thread, without asking Google Play.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public synchronized void onDestroy() {
	}
}
