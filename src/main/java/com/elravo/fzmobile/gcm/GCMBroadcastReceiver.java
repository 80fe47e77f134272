package com.elravo.fzmobile.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's broadcasts (REGISTRATION, RECEIVE) and the library's own retry, and hands them
 * to {@link GCMIntentService}.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The copy keeps the action and extras, so the service sees the same intent GCM sent. Only
		// the target is changed, to GCMIntentService in this app's package.
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, GCMIntentService.class.getName());
		context.startService(serviceIntent);
	}
}
