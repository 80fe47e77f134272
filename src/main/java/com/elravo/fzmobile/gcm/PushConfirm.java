package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.d.a;
import com.elravo.fzmobile.e.b;
import com.elravo.fzmobile.e.d;
import com.elravo.fzmobile.e.e;
import com.elravo.fzmobile.e.f;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushConfirm {

	private static final String PUSHES_TO_CONFIRM_STORAGE_KEY = "pushesConfirm";
	private static final String PUSHES_CLIENT_TOKEN = "pushClientToken";

	/**
	 * Store push id from intent for future confirmation (if present) and
	 * confirm all pushes stored for confirmation. Returns intent,
	 * used to launch an app.
	 * 
	 * @param context
	 *            Context.
	 * @param data
	 *            Intent to process.
	 * @return Launch intent. Contains only extras, not presented in NOT_LAUNCH_EXTRAS
	 */
	public static Intent confirm(Context context, Intent data) {
		if (data.hasExtra("_PK")) { // GCM push
			String pushId = data.getStringExtra("_PK");

			/* Store push for confirmation */
			String prev = a.a(context, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
			// The delimiter is added only when something is already stored, so the value never
			// starts with ", ".
			if (!prev.equals("")) {
				prev += ", "; // additional delimiter
			}
			a.c(context, PUSHES_TO_CONFIRM_STORAGE_KEY, prev + pushId);

			/* Send all pushes stored for confirmation */
			sendPushConfirmations(context);
		}
		return getLaunchIntent(context, data);
	}

	public static void sendPushConfirmations(Context context) {
		// The application context is kept because the task runs later on another thread, possibly
		// after the caller's context is gone.
		final Context baseContext = context.getApplicationContext();
		d.a().a(new Runnable() {
			@Override
			public void run() {
				/*
				 * Synchronized to keep store access consistent.
				 */
				synchronized (PushConfirm.class) {
					String storedPushes = a.a(baseContext, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
					// Stored ids are joined with ", ", so splitting on that restores the queue; an
					// empty store yields one empty entry, which the loop skips.
					String[] pushes = storedPushes.split(", ");
					ArrayList<String> pushIds = new ArrayList<String>(Arrays.asList(pushes));
					d httpClient = d.a();
					e requestHeaders = new e();
					String clientToken = a.a(baseContext, PUSHES_CLIENT_TOKEN, null);
					if (clientToken != null && clientToken.length() > 0) {
						requestHeaders.a(new f("Authorization", "token=" + clientToken));
					}
					// The index advances only when the current entry stays, because remove(i)
					// shifts the next id into slot i.
					for (int i = 0; i < pushIds.size();) {
						String pushId = pushIds.get(i);
						boolean removed = false;
						if (!"".equals(pushId)) {
							/* Allow only non-empty values */
							String urlStr = Constants.GCM_CLICK_CALLBACK_URI.toString() + pushId;
							try {
								// Only HTTP 200 removes an id; any other status keeps it queued
								// for the next run.
								if (httpClient.a(urlStr, (List) null, requestHeaders).c == 200) {
									pushIds.remove(i);
									removed = true;
								}
							} catch (b e) {
								/*
								 * Drop confirmation on 'Bad Request' or 'Not Found'
								 */
								if (e.a() == HttpURLConnection.HTTP_BAD_REQUEST
										|| e.a() == HttpURLConnection.HTTP_NOT_FOUND) {
									pushIds.remove(i);
									removed = true;
								}
							} catch (IOException e) {
								Logger.getLogger("PushConfirm").log(
										Level.INFO,
										MessageFormat.format(
												"Open push confirmation io error {0} for push id {1}", e.getMessage(), pushId));
								// Left as is and shall be resent next time.
							}
						}
						if (!removed) {
							// Process next only if not removed from queue
							i++;
						}
					}
					String storedPushIds = pushIds.toString();
					// List.toString() gives "[a, b]"; stripping the brackets leaves "a, b", the
					// same ", " format that confirm() appends to and this method splits. An empty
					// list stores "".
					storedPushIds = storedPushIds.substring(1, storedPushIds.length() - 1);
					a.c(baseContext, PUSHES_TO_CONFIRM_STORAGE_KEY, storedPushIds);
				}
			}
		});
	}

	private static Intent getLaunchIntent(Context context, Intent data) {
		Intent callbackIntent;
		final List<String> NOT_LAUNCH_EXTRAS = Arrays.asList("_PK", "url", "package_name");

		// The named package is launched only when the helper check passes; otherwise the url or
		// this app's own launch intent is used.
		if (data.hasExtra("package_name")
				&& com.elravo.fzmobile.d.b.a(context, data.getStringExtra("package_name")) == true) {
			callbackIntent = context.getPackageManager().getLaunchIntentForPackage(data.getStringExtra("package_name"));
		} else if (data.hasExtra("url") && 
				(data.getStringExtra("url").startsWith("http://") || data.getStringExtra("url").startsWith("https://"))) {
			callbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getStringExtra("url")));
			callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			callbackIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle dataExtras = data.getExtras();
		// Intents without extras return null here
		if (dataExtras != null) {
			for (String key : NOT_LAUNCH_EXTRAS) {
				if (dataExtras.containsKey(key)) {
					// Routing extras are removed so the launched activity gets only payload
					// extras; if none remain, no extras are added.
					dataExtras.remove(key);
				}
			}
			if (!dataExtras.isEmpty()) {
				callbackIntent.putExtras(dataExtras);
			}
		}
		return callbackIntent;
	}
}
