/*
 * Returns a persistent random identifier kept in this app's private file "store_for_udid". When
 * that file is absent or loading it yields null, it looks for a file with the same relative path
 * under each installed app's data directory and reuses the first one found, otherwise it generates
 * a random UUID. The result is then saved locally so later calls read it straight from the file.
 */
package com.eltenix.cheat.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class UdidStore {
	@SuppressWarnings("unused")
	private static final String TAG = UdidStore.class.getSimpleName();
	
	/**
	 * Returns the stored UDID, creating and saving a new one if none is found.
	 */
	
	public static String getOrCreateUdid(Context context) {
		String udid = null;
		
		final  String storeUdidForAppFile = "store_for_udid";
		File udidFile = context.getFileStreamPath(storeUdidForAppFile);
		if(udidFile.exists()) udid = IOUtils.loadString(udidFile);
        		
		if (udid == null) {
			udid = loadFromOtherApp(context, storeUdidForAppFile);
			
			if (udid == null) udid = UUID.randomUUID().toString();
			
			// Saved whether the value was found elsewhere or newly generated, so later calls take
			// the local-file path.
			IOUtils.saveString(context, storeUdidForAppFile, udid);
		}
		return udid;
	}
	
	// Looks for the same file under the data directories of the installed apps.
	private static String loadFromOtherApp(Context context, String fileName) {
		File f = context.getFileStreamPath(fileName);
        try {
			ApplicationInfo curApp = null;
			
			PackageManager pm = context.getPackageManager();    	
			try {
				curApp = pm.getApplicationInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			String filePath = f.getCanonicalPath();
			if (curApp != null && filePath.startsWith(curApp.dataDir)) {
				// Strips this app's dataDir prefix to get the relative path, for example dataDir +
				// "/files/store_for_udid" becomes "/files/store_for_udid", which is then checked
				// under every app's dataDir. The first existing match wins, in list order.
				String independPathPart = filePath.substring(curApp.dataDir.length());
				
				List<ApplicationInfo> apps = pm.getInstalledApplications(0);
				for (ApplicationInfo ai : apps) {
				    File otherAppFile = new File(ai.dataDir, independPathPart);
				    if (otherAppFile.exists()) {
				    	f = otherAppFile;
				    	break;
				    }
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// A return inside finally replaces the null returns of the else branch and the catch
			// whenever f exists. The result is therefore the contents of the matched file or, with
			// no match, of this app's own file if it exists.
			if (f.exists()) {
				return IOUtils.loadString(f);
			}
		}
		return null;
	}
}
