/*
 * Turns an incoming push Intent from GCM or ADM into a system notification. onMessageHandler
 * filters the payload by sender and copies its extras into an Intent aimed at FzService. It wraps
 * that Intent in a PendingIntent and posts the notification, using the old Notification API or
 * Notification.Builder depending on the SDK level. checkForSmallImage and handleSoundUri resolve
 * optional image and sound URIs from the payload. They return null when they fail, so the caller
 * falls back to the app icon and the default notification sound.
 */
package com.elravo.fzmobile.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.elravo.fzmobile.R;
import com.elravo.fzmobile.service.FzService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {
	private static final Logger logger = Logger.getLogger("GCMIntentService");
	
	/**
	 * A message is shown only when its "sender" is "funzay" and it carries "fzmessage" or "alert".
	 * "fzmessage" is preferred as the text. The title is the app label unless the payload supplies
	 * "title".
	 */
	@SuppressLint("NewApi")
	public static void onMessageHandler(Context ctx,Intent intent)
	{
		if (intent.hasExtra("fzmessage"))
			System.out.println(intent.getStringExtra("fzmessage"));

		// Check if message has something that we understand
		if ((!intent.hasExtra("fzmessage") && !intent.hasExtra("alert")) || !intent.hasExtra("sender") || !"funzay".equals(intent.getStringExtra("sender")))
			return;

		String message = "";
		// Default title is the application label, replaced further down when the payload has a
		// "title" extra.
		String title = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();

		if (intent.hasExtra("fzmessage"))
			message = intent.getStringExtra("fzmessage");
		else if (intent.hasExtra("alert"))
			message = intent.getStringExtra("alert");

		logger.log(Level.INFO, "Got GCM message "+message);
		
		// Tapping the notification starts FzService with this action rather than opening an
		// activity.
		Intent launchIntent = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH").setClass(
				ctx.getApplicationContext(), FzService.class);
		
		// These display and routing fields are removed so they are not forwarded to FzService as
		// plain extras.
		List<String> strippedKeys = Arrays.asList("fzmessage", "alert", "funzay", "sender", 
				"title", "img_uri", "sound_uri", "com.elravo.fzmobile.NotificationIcon");
		Bundle launchExtras = intent.getExtras();
		for (String strippedKey : strippedKeys) {
			if (launchExtras.containsKey(strippedKey))
				launchExtras.remove(strippedKey);
		}
		// Extras are attached only when something remains after stripping.
		if (!launchExtras.isEmpty())
			launchIntent.putExtras(launchExtras);

		// "_PK", "url" and "package_name" are copied onto the launch Intent explicitly by name.
		if(intent.hasExtra("_PK")){
			String pushId = intent.getStringExtra("_PK");
			launchIntent.putExtra("_PK", pushId);
		}

		if(intent.hasExtra("url")){
			String url = intent.getStringExtra("url");
			launchIntent.putExtra("url", url);
		}
		if(intent.hasExtra("package_name")){
			String packageName = intent.getStringExtra("package_name");
			launchIntent.putExtra("package_name", packageName);
		}
		if(intent.hasExtra("title")){
			title = intent.getStringExtra("title");
		}

		// Each extra key is also forwarded with a "cr_" prefix, read as a string; for example
		// "url" also becomes "cr_url". A value that is not a String arrives as null, because
		// getStringExtra returns null for it.
		Set<String> setExtras = intent.getExtras().keySet();
		for(String keyExtra: setExtras){
			launchIntent.putExtra("cr_" + keyExtra, intent.getStringExtra(keyExtra));
		}
		// The notification ID is the hash of message plus title. Two pushes with the same text and
		// title, e.g. "Hi" + "App", share an ID, so the second replaces the first.
		Integer messageHash = new StringBuffer().append(message).append(
				title).toString().hashCode();
		// With "group_by" present, only that value is hashed, so every push with the same group_by
		// value collapses into one notification.
		if(intent.hasExtra("group_by")) {	    	
			messageHash = new StringBuffer().append(intent.getStringExtra("group_by")).toString().hashCode();
		}
		
		// The request code changes each millisecond. Otherwise PendingIntents for the same Intent
		// would match each other, and with flags 0 an existing one would be reused with its old
		// extras.
		PendingIntent pendingIntent = PendingIntent
				.getService(
						ctx,
						(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
						launchIntent, 0);

		NotificationManager mNotificationManager =
				(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Bitmap largeIcon = null;
		if (intent.hasExtra("img_uri"))
		{
			// A failed or unsupported "img_uri" returns null, which leads to the fallback below.
			largeIcon = checkForSmallImage(ctx, intent.getStringExtra("img_uri"));
		}
		if (largeIcon == null)
			largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getApplicationInfo().icon);
		
		Uri soundUri = null;
		// handleSoundUri returns null for anything but a resolvable "res" URI, so the default
		// sound is used.
		if (intent.hasExtra("sound_uri"))
			soundUri = handleSoundUri(ctx, intent.getStringExtra("sound_uri"));

		int drawableID = 0;
	    try {
	        final ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
	                ctx.getPackageName(), PackageManager.GET_META_DATA);
	        if (ai.metaData != null) {
	            drawableID = ai.metaData.getInt("com.elravo.fzmobile.NotificationIcon");
	        }
	    } catch (Exception e) {}
	    int smallIconId = drawableID;
	    if (smallIconId == 0)
	    	smallIconId = ctx.getApplicationInfo().icon;
	    
		// Before Honeycomb there is no Notification.Builder, so the notification is filled in
		// field by field.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Notification notification = new Notification(
					R.drawable.notif_icon, message,
					System.currentTimeMillis() + 1000);
			try {
				// If the VIBRATE permission lookup succeeds, vibration is added to the lights; any
				// exception leaves lights only.
				ctx.getPackageManager().getPermissionInfo(
						"android.permission.VIBRATE", PackageManager.GET_PERMISSIONS);
				notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			} catch (Exception e) {
				notification.defaults = Notification.DEFAULT_LIGHTS;
			}
			notification.setLatestEventInfo(ctx, title, message, pendingIntent);
			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_SHOW_LIGHTS;
			if (soundUri == null)
				soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
			notification.sound = soundUri;
			mNotificationManager.notify(messageHash, notification);
		} else {
			Notification.Builder mBuilder = new Notification.Builder(ctx)
					.setSmallIcon(R.drawable.notif_icon).setContentText(message);
			if (largeIcon != null)
				mBuilder.setLargeIcon(largeIcon);
			mBuilder.setContentTitle(title);
			try {
				ctx.getPackageManager().getPermissionInfo(
						"android.permission.VIBRATE", PackageManager.GET_PERMISSIONS);
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			} catch (Exception e) {
				mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			}
			if (soundUri == null)
				soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
			mBuilder.setSound(soundUri);
			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setAutoCancel(true);
			// Notification.Builder.build() exists only from Jelly Bean; older Honeycomb-era levels
			// use getNotification().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				mNotificationManager.notify(messageHash, mBuilder.getNotification());
			else
				mNotificationManager.notify(messageHash, mBuilder.build());
		}		
	}	
	
	/**
	 * Loads a bitmap from "assets:/path" or "res:/type/name"; returns null for other schemes, a URI
	 * without a scheme, or on failure.
	 */
	private static Bitmap checkForSmallImage(Context ctx, String uriToSearch) {
		
		Bitmap smallImage = null;
    	Uri imgUri = Uri.parse(uriToSearch);
    	
    	String scheme = imgUri.getScheme(); 
    	if ("assets".equalsIgnoreCase(scheme))
        {
    		AssetManager assetManager = ctx.getAssets();
    		try {
    		    // Asset paths are relative, so the leading slash is dropped: "assets:/img/a.png"
    		    // opens "img/a.png".
    		    smallImage = BitmapFactory.decodeStream(assetManager.open(imgUri.getPath().replaceFirst("^/", "")));
    		} catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from assets for push", e);
    		}
        } 
    	else if ("res".equalsIgnoreCase(scheme))
        {
			try {
				// "res:/drawable/banner" gives the segments [drawable, banner], so type is
				// "drawable" and name is "banner". A URI with fewer than two segments throws, is
				// logged, and yields null.
				List<String> segments = imgUri.getPathSegments();
				String name = segments.get(1);
				String type = segments.get(0);
				Resources resources = ctx.getResources();
				smallImage = BitmapFactory.decodeResource(resources, resources.getIdentifier(name,
						type,
						ctx.getApplicationContext().getPackageName()));
			} catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from resources for push", e);
			}
        }
    	return smallImage;
    }

	private static Uri handleSoundUri(Context ctx, String uriToHandle) {
		Uri soundUri = null;
    	Uri uri = Uri.parse(uriToHandle);

    	String scheme = uri.getScheme(); 
    	if ("res".equalsIgnoreCase(scheme))
        {
			try {
		    	String text = null;
				List<String> segments = uri.getPathSegments();
				String name = segments.get(1);
				String type = segments.get(0);
				Resources resources = ctx.getResources();
				// Throws if the resource does not exist
       	        text = resources.getResourceName(resources.getIdentifier(name,
				        type,
				        ctx.getApplicationContext().getPackageName()));
       	        // The name looked up above is discarded; the URI is built from the package, type
       	        // and name instead.
       	        text = "android.resource://"+ctx.getApplicationContext().getPackageName()+"/"+type+"/"+name;
       	        soundUri = Uri.parse(text);
			} catch (Exception e) {
                logger.log(Level.WARNING, "Can't load sound from resources for push", e);
			}
        }
    	return soundUri;
	}
	
	/**
	 * Throwing here keeps the class from being instantiated, even through reflection; it is used
	 * only through its static methods.
	 */
	private PushMessager()
	{
		throw new UnsupportedOperationException();
	}
}
