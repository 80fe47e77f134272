package com.garvalix.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reports an install to Garvalix once
 */
public class GarvalixHelperAdv extends GarvalixHelper {
	/**
	 * Name of file used to save that this install has already been reported
	 */
	private static final String FILE_NAME = "garvalixDownloadReported";
	/**
	 * Static method to report an install to Garvalix only once
	 * @param activity Activity
	 * @param transId Garvalix transaction ID
	 */
	public static void reportDownload(Activity activity, String transId) {
		// checking for an earlier report
		boolean reported = false;
		// The marker file's presence alone means reported; its contents are never read.
		for (String file : activity.fileList()) {
			if(FILE_NAME.equals(file)) {
				reported = true;
			}
		}
		if(!reported) {
			try {
				// making request to Garvalix
				URL url = new URL("http://action.garvalix.com/?e=4&t="+transId+"&c="+getUserHash(activity));		
				try {
					URLConnection uc = url.openConnection();
					BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
					String line = br.readLine();
					// An empty first line counts as failure and leaves the install unreported, so
					// it is retried next call.
					boolean ok = (line!=null && line.length() > 0);
					br.close();
					// The marker is written only for an HTTP 200 with a non-empty body; any other
					// outcome retries later.
					if(ok && uc instanceof HttpURLConnection) {
						HttpURLConnection huc = (HttpURLConnection) uc;
						// reporting that event has been stored
						if(huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
							FileOutputStream fos = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
							fos.write("OK".getBytes());
							fos.close();
						}
					}
				} catch (IOException e) {
					// Network errors are only logged, so the next call simply tries again.
					e.printStackTrace();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
}
