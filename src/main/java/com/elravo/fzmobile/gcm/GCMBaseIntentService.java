/*
 * Handles GCM intents handed on by GCMBroadcastReceiver, one at a time on the IntentService worker
 * thread. onHandleIntent sorts them into registration answers, messages and the library's own
 * retry. handleRegistration keeps the registration id and the backoff in GCMRegistrar's
 * preferences before calling the subclass. On SERVICE_NOT_AVAILABLE, it sets an alarm that sends
 * RETRY back through the receiver, which calls register again.
 */
package com.elravo.fzmobile.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IntentService that turns GCM's intents (handed on by GCMBroadcastReceiver) into the
 * callbacks: a registration id is stored in GCMRegistrar before onRegistered; a recoverable
 * error is retried later, with a doubling delay, when onRecoverableError allows it.
 */
public abstract class GCMBaseIntentService extends IntentService {
	/**
	 * The only error treated as recoverable; every other error goes to onError.
	 */
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	/**
	 * The retry delay never grows past one hour.
	 */
	private static final int MAX_BACKOFF_MS = 3600000;

	private final Logger logger = Logger.getLogger("GCMBaseIntentService");

	protected GCMBaseIntentService(String name) {
		super(name);
	}

	/**
	 * @return the sender ids to register with again when a registration is retried
	 */
	protected String[] getSenderIds(Context context) {
		// A subclass must override this if retries can happen, because a RETRY intent calls it.
		throw new IllegalStateException("getSenderIds() not overridden");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onError(Context context, String errorId);

	/**
	 * @return true to retry the registration later
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted.
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// For deleted-messages notices, a missing total counts as 0. A total that is not a
			// number is logged, and onDeletedMessages is skipped.
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				try {
					onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
				} catch (NumberFormatException e) {
					logger.log(Level.WARNING, "Received invalid total_deleted " + total);
				}
			} else {
				onMessage(context, intent);
			}
		} else if (GCMRegistrar.INTENT_FROM_GCM_LIBRARY_RETRY.equals(action)) {
			// Arrives from the alarm set in handleRegistration and registers again with the
			// subclass's sender ids.
			GCMRegistrar.register(context, getSenderIds(context));
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		// The extras are checked in order: id, then unregistered, then error. A success resets the
		// backoff. The id is stored before onRegistered, so GCMRegistrar.getRegistrationId already
		// returns it inside the callback.
		if (registrationId != null) {
			GCMRegistrar.setBackoff(context, GCMRegistrar.DEFAULT_BACKOFF_MS);
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			GCMRegistrar.setBackoff(context, GCMRegistrar.DEFAULT_BACKOFF_MS);
			GCMRegistrar.clearRegistrationId(context);
			onUnregistered(context, unregistered);
		} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			// The delay doubles on each retry. Starting from 3000 ms, the alarm fires after 3 s
			// and 6000 is stored, then 12000, and so on. After 3072000, the next doubling
			// (6144000) is capped at 3600000.
			if (onRecoverableError(context, error)) {
				int backoff = GCMRegistrar.getBackoff(context);
				Intent retry = new Intent(GCMRegistrar.INTENT_FROM_GCM_LIBRARY_RETRY);
				// The explicit class sends the retry only to this app's receiver, which forwards
				// it to GCMIntentService.
				retry.setClass(context, GCMBroadcastReceiver.class);
				// With request code 0 and no flags, every retry uses an equal PendingIntent, so a
				// new alarm replaces any still pending.
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, retry, 0);
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, pending);
				GCMRegistrar.setBackoff(context, Math.min(backoff * 2, MAX_BACKOFF_MS));
			}
		} else if (error != null) {
			// Other errors go to the subclass without a retry. An intent with none of the three
			// extras is ignored.
			onError(context, error);
		}
	}
}
