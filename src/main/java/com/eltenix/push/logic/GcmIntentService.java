/*
 * Runs on the IntentService worker thread for each push intent forwarded by the broadcast receiver
 * and turns it into a notification. The message type is read from the intent. Send errors,
 * deleted-message notices and ordinary messages all go to showNotification, while other types and
 * empty extras show nothing. showNotification builds a launch intent that carries all the push
 * extras, takes its title from "title" and its text from "alert", and posts it under one fixed ID,
 * so each push replaces the one before.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eltenix.push.support.v4.app.NotificationCompat;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Every push uses this ID, so only the latest notification is visible at a time.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * The received intent is reused, so its extras travel unchanged to the service. The class name
     * must name a service declared in the manifest for startService to reach it.
     */
    static void forwardToService(final Context context, Intent intent, String intentServiceClassName) {
        intent.setClassName(context, intentServiceClassName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
                // All three recognised types lead to the same notification. An unknown or null
                // type matches no branch, and nothing is shown.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    showNotification(extras);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    showNotification(extras);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    showNotification(extras);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showNotification(Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager manager = getPackageManager();
        if (manager != null) {
            Intent launch = manager.getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the launch
                // activity to the front and delivers the extras to it, rather than stacking a new
                // instance.
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launch.putExtras(extras);
                // With request code 0 and FLAG_UPDATE_CURRENT, the one pending intent is updated
                // with the newest extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

                // If the app icon cannot be read, 0 is passed as the small icon.
                int id = 0;
                try {
                    id = manager.getApplicationInfo(getPackageName(), 0).icon;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // "alert" feeds both the collapsed text and the expanded big-text view. If the key
                // is missing, both are left null.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(id).setAutoCancel(true)
                        .setContentTitle(extras.getString("title"))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(extras.getString("alert")))
                        .setContentText(extras.getString("alert"));

                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }
    }
}
