/*
 * Handles Amazon Device Messaging callbacks and turns each incoming message into a status-bar
 * notification that relaunches the app. The nested Receiver binds ADM broadcasts to this handler
 * class, and the handler names Receiver back in its constructor, so the two are wired to each
 * other. The registration, registration error and unregistration callbacks only log. onMessage
 * passes the message and timestamp to postNotification, which copies every intent extra into the
 * launch intent under a "cr_" prefix.
 */
package com.elravo.cloudraiders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AmazonDMReceiver extends ADMMessageHandlerBase {

    public AmazonDMReceiver() {
        super(Receiver.class.getName());
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final String msg = extras.getString("message");
        final String time = extras.getString("timeStamp");
        IntLog.d("ACH", "Got onMessage:"+msg);

        // A message without a "message" extra is dropped. A missing timestamp does not stop the
        // notification.
        if (msg != null)
            postNotification("message", "timeStamp", msg, time, intent);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        IntLog.d("ACH", "Registered new reg id: "+newRegistrationId);
    }

    @Override
    protected void onRegistrationError(final String errorId) {
        IntLog.d("ACH", "Registration error: "+errorId);
    }

    @Override
    protected void onUnregistered(final String oldUnregisteredId) {
        IntLog.d("ACH", "Unregistered error: "+oldUnregisteredId);
    }


    /**
     * msgKey, timeKey and time are not read here. The text shown is msg, and the title is the app
     * name.
     */
    private void postNotification(String msgKey, String timeKey, String msg, String time, Intent intent){
    	Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Each extra is read back with getStringExtra, so an extra that is not a string arrives as
        // null in the launch intent. For example, "message" is stored as "cr_message".
        for (String key : intent.getExtras().keySet()) {
        	launch.putExtra("cr_"+key, intent.getStringExtra(key));
        	IntLog.d("ACH", "Adding push key: "+key+" / "+intent.getStringExtra(key));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification updates the extras of
        // the existing pending intent rather than creating a separate one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
        int id = R.drawable.notif_icon;
       
        Notification.Builder mBuilder = new Notification.Builder(context)
        .setSmallIcon(id)
        .setContentText(msg);
        mBuilder.setContentTitle(getString(R.string.app_name));
        
        try{
        	// Throws if the VIBRATE permission is not known on this device.
        	context.getPackageManager().getPermissionInfo("android.permission.VIBRATE", PackageManager.GET_PERMISSIONS);
        	mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } catch(Exception e) {
        	mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
      
        // The ID is the hash of a fixed string, so every message shares one ID and a new
        // notification replaces the previous one instead of stacking.
        int messageHash = "local".hashCode();
        int androidVersion = android.os.Build.VERSION.SDK_INT;
        // Before Jelly Bean the older getNotification is used, because
        // Notification.Builder.build() only exists from API 16.
        if (androidVersion < Build.VERSION_CODES.JELLY_BEAN)
        	mNotificationManager.notify(messageHash, mBuilder.getNotification());
        else
        	mNotificationManager.notify(messageHash, mBuilder.build());
    }
    /**
     * Declared as the broadcast receiver. It hands ADM intents to AmazonDMReceiver, which acts as
     * the handler class.
     */
    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            super(AmazonDMReceiver.class);
        }
    }
}
