/*
 * Drives StatusBarNotifications through SDLMain's push calls. The test schedules one notification
 * and fires its alarm, then simulates a reboot by clearing the in-memory lists. The boot broadcast
 * must then restore the alarm from the saved list, and pushClear must remove both the live alarm
 * and the saved entry. Robolectric's alarm and notification shadows take the place of the system
 * services.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** A notification the game schedules is shown by its alarm, scheduled again after a reboot
     *  from the saved list, and cancelled by pushClear, also for a later reboot. */
    @Test
    public void scheduledNotificationIsShownAndCleared() {
        // Built but not created; the activity is only needed as the singleton context.
        SDLActivity a = Robolectric.buildActivity(SDLActivity.class).get();
        SDLActivity.mSingleton = a;
        // Clears leftovers from earlier tests so that the alarm and notification counts start at
        // zero.
        StatusBarNotifications.ClearNotifications(a);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);

        long before = System.currentTimeMillis();
        // A delay of 3600 s means the trigger should fall between before + 3,600,000 ms and now +
        // 3,600,000 ms.
        SDLMain.pushNotification("Crops are ready", 3600, 2);
        SDLMain.pushStart();
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        long at = set.get(0).triggerAtTime;
        assertTrue(at >= before + 3600_000L && at <= System.currentTimeMillis() + 3600_000L);
        // The alarm's PendingIntent is checked to target BillingReceiver.
        assertEquals(BillingReceiver.class.getName(), shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());

        // Firing the alarm delivers its intent; idling the looper lets the receiver post the
        // notification.
        alarms.fireAlarm(set.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Crops are ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a reboot drops the process and its alarms; the saved list comes back
        StatusBarNotifications.mCurrentNotifs.clear();
        // With both lists cleared, the shadow reports no alarms, just as a rebooted device would
        // have none.
        StatusBarNotifications.mCurrentAlarms.clear();
        assertEquals(0, alarms.getScheduledAlarms().size());
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        // The restored alarm lands within 1 s of the first one, so the saved list kept the
        // absolute trigger time rather than a delay counted from now.
        assertTrue(Math.abs(set.get(0).triggerAtTime - at) < 1000);

        SDLMain.pushClear();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // After pushClear a second boot restores nothing, which shows the saved list was cleared
        // too.
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // With nothing queued, pushStart schedules no alarm.
        SDLMain.pushStart();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
