package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms StatusBarNotifications schedules and shows their notification; after a
 * reboot it reloads the saved notifications and schedules them again.
 */
public class BillingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Alarms do not survive a reboot, so the saved notifications are reloaded and
            // scheduled again before the flush.
            StatusBarNotifications.OnRebooted(context);
            StatusBarNotifications.FlushNotifications(context);
        }
        else if (intent.getBooleanExtra("notif", false))
        {
            StatusBarNotifications.OnReceive(context, intent);
        }
    }
}
