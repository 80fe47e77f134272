/*
 * Receives push broadcasts and, before handing them on, vibrates for half a second and wakes the
 * screen, each only if its permission is granted. If the payload carries a "_k" extra, its integer
 * value is recorded as a push metric. The intent is then forwarded unchanged to GcmIntentService,
 * which builds the visible notification, and the broadcast result is set to OK. Any exception is
 * printed, and the steps after it are skipped.
 */
package com.eltenix.push.logic;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.eltenix.cheat.StatsTracker;
import com.eltenix.push.data.metrics.PushMetric;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //vibrate
            if (context.checkCallingOrSelfPermission(permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }

            // The wake lock wakes the screen for the notification and releases itself after
            // five seconds.
            if (context.checkCallingOrSelfPermission(permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(5000);
            }

            //parse bundle for _k
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("_k")) {
                    // The value is read through toString, so both a string and a numeric extra
                    // work; "42" becomes 42. A non-numeric value throws, and because the catch
                    // covers the whole method, the intent is then not forwarded.
                    int localKey = Integer.parseInt(extras.get("_k").toString());
                    StatsTracker.trackMetric(context, new PushMetric(localKey));
                }
            }

            // forwardToService retargets this same intent at the class name and starts it as a
            // service.
            String className = "com.eltenix.push.logic.GcmIntentService";
            GcmIntentService.forwardToService(context, intent, className);
            // For an ordered broadcast, this reports the result as OK, with no data or extras.
            setResult(Activity.RESULT_OK, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
