/*
 * Handles Google Cloud Messaging callbacks for the push code. A new registration ID clears the
 * server-registration flag through PushRegistrar, and incoming messages go to PushMessager, which
 * decides whether to show them. Errors are only logged, and the sender ID comes from the app's
 * stored properties.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.helpers.IoHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {

	private final Logger logger = Logger.getLogger("GCMIntentService");

	public GCMIntentService()
	{
		super("");
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		// Marks the new ID as not yet known to the server; in the GCM state PushRegistrar passes
		// this to GCMRegistrar.setRegisteredOnServer.
		PushRegistrar.setRegisteredOnServer(context, false);
		logger.log(Level.FINE, "Device registered in GCM with id "+registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		logger.log(Level.FINE, "Device unregistered in GCM");
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		PushMessager.onMessageHandler(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total)
	{
	}

	@Override
	public void onError(Context context, String errorId)
	{
		logger.log(Level.INFO, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		logger.log(Level.INFO, "Received recoverable error: " + errorId);

		// Only adds logging; the base class still decides whether the registration is retried.
		return super.onRecoverableError(context, errorId);
	}
	
	@Override
	protected String[] getSenderIds(Context context)
	{
		// Reads the "gcm_sender_id" property, with an empty default, and always returns exactly
		// one sender ID.
		String senderID = IoHelper.getProperty(context, "gcm_sender_id", "");
		String senderIDs[] = new String[1];
		senderIDs[0] = senderID;
		return  senderIDs;
	}
}
