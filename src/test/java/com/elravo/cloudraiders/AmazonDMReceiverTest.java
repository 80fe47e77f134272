package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonDMReceiverTest {

    /** An ADM broadcast reaches the game's receiver from the manifest, which starts its handler;
     *  the handler posts a notification that opens the game with the push extras. */
    @Test
    public void pushBecomesNotificationThatOpensGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("message", "Troops ready").putExtra("timeStamp", "1700000000");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !AmazonDMReceiver.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        Robolectric.buildService(AmazonDMReceiver.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(nm).size() == 0; i++)
            Thread.sleep(10);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Troops ready", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(R.drawable.notif_icon, n.getSmallIcon().getResId());
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SDLActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Troops ready", launch.getStringExtra("cr_message"));
        assertEquals("1700000000", launch.getStringExtra("cr_timeStamp"));
    }
}
