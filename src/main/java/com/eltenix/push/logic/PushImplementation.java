/*
 * Restarts the app's launch activity, carrying the extras from the current activity's intent, such
 * as the data from an opened push notification. If the intent has no extras, nothing happens.
 * Before the activity starts, the launch intent is saved through PushProxy when running under
 * Unity, and passed to a.a when a.a() returns true.
 */
package com.eltenix.push.logic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eltenix.push.AirPlugin.a;
import com.eltenix.push.unityplugin.PushProxy;

public class PushImplementation {

    public static void onHandle(Activity activity) {
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            PackageManager pm = activity.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
            launchIntent.putExtras(bundle);
            // CLEAR_TOP with SINGLE_TOP reuses an existing launch activity and removes any
            // activities above it, while NO_HISTORY keeps it out of the back stack once the user
            // leaves.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (PushProxy.isUnity()) {
                PushProxy.saveExtras(activity.getBaseContext(), launchIntent);
            }
            if (a.a()) {
                a.a(activity.getBaseContext(), launchIntent);
            }

            activity.startActivity(launchIntent);
        }
    }

}
