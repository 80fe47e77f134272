package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helpers for facts about installed packages.
 */
public final class PackageHelper {

	private PackageHelper() {
	}

	/**
	 * @return true when a package with the given name is installed on the device
	 */
	public static boolean isAppInstall(Context context, String packageName) {
		// A null or empty name counts as not installed, without asking the PackageManager.
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
