/*
 * Handles incoming GCM messages, but acts only on those whose data holds a "_k" key. That value is
 * parsed as an int and passed, wrapped in a new b, to a.a. The whole bundle is then handed to a
 * new utils.b task.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.push.data.metrics.b;
import com.eltenix.push.utils.a;
import com.google.android.gms.gcm.GcmListenerService;

public class DTDGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data.containsKey("_k")) {
            a.a(this, new b(Integer.parseInt(data.getString("_k"))));
            executeTask(data);
        }
    }

    private void executeTask(Bundle bundle) {
        new com.eltenix.push.utils.b().execute(this, bundle);
    }
}
