/*
 * Follows a GCM registration from the broadcast receiver through GCMIntentService into the stored
 * id, then follows an unregistration that clears it. Both ADM receivers are removed first, so
 * PushRegistrar.checkManifest chooses GCM and PushRegistrar reports the GCM id.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMRegistrarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands an intent from GCM through the manifest's receiver to GCMIntentService. */
    private void deliver(Intent fromGcm) {
        new GCMBroadcastReceiver().onReceive(app, fromGcm);
        // The receiver must start GCMIntentService; onHandleIntent is then called directly on that
        // intent, so the work runs synchronously.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.setupService(GCMIntentService.class).onHandleIntent(started);
    }

    @Test
    public void registrationIdDeliveredByIntentIsStoredAndCleared() {
        // With both ADM receivers removed from the package manager, checkManifest has only GCM to
        // choose.
        shadowOf(app.getPackageManager()).removeReceiver(
                new android.content.ComponentName(app, "com.elravo.fzmobile.gcm.ADMMessageHandler$Receiver"));
        shadowOf(app.getPackageManager()).removeReceiver(
                new android.content.ComponentName(app, "com.elravo.cloudraiders.AmazonDMReceiver$Receiver"));
        PushRegistrar.checkManifest(app);
        // The server flag is set while no id is stored yet, so a later check can show that a new
        // id clears it.
        GCMRegistrar.setRegisteredOnServer(app, true);
        assertFalse(GCMRegistrar.isRegistered(app));

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-42"));
        assertEquals("gcm-42", GCMRegistrar.getRegistrationId(app));
        assertEquals("gcm-42", PushRegistrar.getRegistrationId(app));
        assertTrue(PushRegistrar.isRegistered(app));
        // a new id is not known to the game server yet
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));

        // An unregistered extra clears the id to an empty string, and PushRegistrar then reports
        // no registration.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.elravo.cloudraiders"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertFalse(PushRegistrar.isRegistered(app));
    }
}
