/*
 * Robolectric tests that drive the game's Amazon Device Messaging handling through the manifest.
 * Each test sends a broadcast and drains the main looper so the receivers run. It then builds and
 * starts the services they requested by hand, since Robolectric only records started services.
 * Because the handlers finish their work off the test thread, the tests poll with short sleeps
 * before checking notifications, the push id and the launch intent.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.gcm.PushRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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

        // Other services may have been started too, so the loop skips them until the game's
        // handler appears; it ends with null if none was started.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !AmazonDMReceiver.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // Builds the handler with the recorded intent so it sees the push extras, then runs
        // onStartCommand.
        Robolectric.buildService(AmazonDMReceiver.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to about 3 seconds (300 × 10 ms) for the handler to post its notification.
        for (int i = 0; i < 300 && shadowOf(nm).size() == 0; i++)
            Thread.sleep(10);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Troops ready", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(R.drawable.notif_icon, n.getSmallIcon().getResId());
        // This is the intent wrapped in the notification's PendingIntent. The push extras arrive
        // with a cr_ prefix.
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SDLActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Troops ready", launch.getStringExtra("cr_message"));
        assertEquals("1700000000", launch.getStringExtra("cr_timeStamp"));
    }

    /** With ADM chosen, the id ADM hands back is the push id the engine reads; an overlay push,
     *  which both ADM handlers in the manifest get, gives one notification (the overlay's). */
    @Test
    public void admRegistrationGivesPushIdAndOverlayPushOneNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
        // Called before the registration broadcast, so the registrar has checked the manifest by
        // the time the id arrives.
        PushRegistrar.checkManifest(app);
        deliver(app, new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .putExtra("registration_id", "amzn1.adm-registration.v3.7"));
        assertEquals("amzn1.adm-registration.v3.7", SDLMain.jni_getPushID());

        deliver(app, new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("sender", "funzay").putExtra("fzmessage", "Siege event starts"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both handlers ran, yet there is exactly one notification, so one of them leaves this
        // overlay push (sender funzay, fzmessage extra) to the other.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Siege event starts", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    /** Sends an ADM broadcast to the manifest's receivers and runs each handler they start to its end. */
    @SuppressWarnings("unchecked")
    private static void deliver(Application app, Intent intent) throws Exception {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<Service> handlers = new ArrayList<Service>();
        // Drains every recorded start. Each component class is loaded by name so the matching
        // service is built with its own intent.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            handlers.add(Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()),
                    started).create().startCommand(0, 1).get());
        // Both ADM handlers in the manifest must start for each ADM broadcast; a missing or extra
        // one fails here.
        assertEquals(2, handlers.size());
        // Waits up to about 3 seconds per handler for stopSelf, which marks its work as done.
        for (Service handler : handlers)
            for (int i = 0; i < 300 && !shadowOf(handler).isStoppedBySelf(); i++)
                Thread.sleep(10);
    }
}
