/*
 * Holds GCM's intent actions and extras, checks that the device and the manifest can use GCM, and
 * sends REGISTER and UNREGISTER requests to the Google services framework package. It keeps three
 * values in a private SharedPreferences file: the registration id, the server-registered flag and
 * the retry backoff. GCMBaseIntentService writes the id and the backoff through the
 * package-private setters as answers arrive, and calls register again on retry. Answers always
 * come back asynchronously, so register and unregister change no stored state themselves.
 */
package com.elravo.fzmobile.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Google Cloud Messaging registration: asks the GCM service (the Google services framework) for a
 * registration id and keeps the id that GCMBaseIntentService receives for it.
 */
public final class GCMRegistrar {
	/**
	 * The installed package whose presence checkDevice tests, and the target of every request.
	 */
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PERMISSION_GCM_SEND = "com.google.android.c2dm.permission.SEND";
	static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String INTENT_FROM_GCM_LIBRARY_RETRY = "com.google.android.gcm.intent.RETRY";
	/**
	 * Carries a PendingIntent that identifies this app to GCM.
	 */
	static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	static final String EXTRA_SENDER = "sender";

	/**
	 * Name of the private preference file; the three keys below live in it.
	 */
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	private static final String PROPERTY_BACKOFF_MS = "backoff_ms";
	/**
	 * The first retry delay, and the value restored after any registration or unregistration
	 * answer.
	 */
	static final int DEFAULT_BACKOFF_MS = 3000;

	private static final Logger logger = Logger.getLogger("GCMRegistrar");

	/**
	 * Throws so that not even reflection can create an instance.
	 */
	private GCMRegistrar() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException when the device has no GCM service
	 */
	public static void checkDevice(Context context) {
		try {
			// Only checks that the package is installed, not that it works.
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Checks that the manifest defines the C2D_MESSAGE permission and a receiver, guarded by the
	 * GCM SEND permission, for GCM's REGISTRATION and RECEIVE intents.
	 *
	 * @throws IllegalStateException naming the first thing missing
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		// For package com.elravo.cloudraiders, the required name is
		// "com.elravo.cloudraiders.permission.C2D_MESSAGE".
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		ActivityInfo[] receivers;
		try {
			// receivers is null when the manifest declares none.
			receivers = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		Set<String> allowedReceivers = new HashSet<String>();
		if (receivers != null) {
			for (ActivityInfo receiver : receivers) {
				// Only receivers guarded by the SEND permission count.
				if (PERMISSION_GCM_SEND.equals(receiver.permission)) {
					allowedReceivers.add(receiver.name);
				}
			}
		}
		if (allowedReceivers.isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_SEND);
		}
		// Both the REGISTRATION and RECEIVE actions must resolve, each only to allowed receivers.
		checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_MESSAGE);
	}

	private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		// Scoped to this package, so receivers of other apps are not checked.
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent,
				PackageManager.GET_INTENT_FILTERS);
		if (receivers.isEmpty()) {
			throw new IllegalStateException("No receivers for action " + action);
		}
		for (ResolveInfo receiver : receivers) {
			// One unguarded receiver for the action fails the whole check, even if a guarded one
			// also exists.
			if (!allowedReceivers.contains(receiver.activityInfo.name)) {
				throw new IllegalStateException("Receiver " + receiver.activityInfo.name
						+ " is not set with permission " + PERMISSION_GCM_SEND);
			}
		}
	}

	/**
	 * Asks GCM for a registration id for the given senders; the id arrives later as a
	 * REGISTRATION intent (see GCMBaseIntentService).
	 */
	public static void register(Context context, String... senderIds) {
		// Rejects a null or empty sender list before anything is sent.
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		// Joins the sender ids with commas, so {"123","456"} becomes "123,456".
		StringBuilder senders = new StringBuilder(senderIds[0]);
		for (int i = 1; i < senderIds.length; i++) {
			senders.append(',').append(senderIds[i]);
		}
		logger.log(Level.FINE, "Registering app " + context.getPackageName() + " of senders " + senders);
		Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		// The PendingIntent wraps an empty intent; it only identifies the app.
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra(EXTRA_SENDER, senders.toString());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(INTENT_TO_GCM_UNREGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// The stored id stays until GCM's unregistered answer reaches handleRegistration.
		context.startService(intent);
	}

	/**
	 * @return the registration id, or "" when the device is not registered
	 */
	public static String getRegistrationId(Context context) {
		// "" is the not-registered value that isRegistered tests for.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		// commit writes synchronously, so the flag is stored before this returns.
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	static void clearRegistrationId(Context context) {
		// Clearing stores "", so isRegistered turns false.
		setRegistrationId(context, "");
	}

	static int getBackoff(Context context) {
		// Before any retry, the backoff reads as DEFAULT_BACKOFF_MS.
		return getPreferences(context).getInt(PROPERTY_BACKOFF_MS, DEFAULT_BACKOFF_MS);
	}

	static void setBackoff(Context context, int backoff) {
		getPreferences(context).edit().putInt(PROPERTY_BACKOFF_MS, backoff).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE keeps the file to this app.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
