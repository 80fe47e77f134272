/*
 * Checks which push service PushRegistrar.checkManifest chooses from the receivers in the
 * manifest: ADM when its receivers are present, GCM when they are removed, and none when the GCM
 * receiver is removed too. It also checks where each choice keeps its state: ADM in the
 * AmazonRegistrationState property, GCM in GCMRegistrar's own flags. A REGISTER request for GCM
 * carries the sender ids joined by commas.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.elravo.fzmobile.helpers.IoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removing a receiver from Robolectric's package manager hides it from checkManifest, which
     * reads the declared receivers.
     */
    private void removeReceiver(String name) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.removeReceiver(new ComponentName(app, name));
    }

    private void removeAdmReceivers() {
        removeReceiver("com.elravo.fzmobile.gcm.ADMMessageHandler$Receiver");
        removeReceiver("com.elravo.cloudraiders.AmazonDMReceiver$Receiver");
    }

    @Test
    public void admIsChosenWhenTheManifestDeclaresIt() {
        PushRegistrar.checkManifest(app);
        // With ADM chosen, the server flag is written as the property "true", and GCMRegistrar's
        // flag stays false.
        PushRegistrar.setRegisteredOnServer(app, true);
        assertEquals("true", IoHelper.getProperty(app, "AmazonRegistrationState", null));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        assertFalse(PushRegistrar.isRegistered(app));

        // ADM hands its registration id to the library's handler through the receiver.
        Intent registration = new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .putExtra("registration_id", "adm-7");
        // The receiver forwards the intent to the ADMMessageHandler service, and
        // ADMMessageHandlerRunner runs it synchronously.
        new ADMMessageHandler.Receiver().onReceive(app, registration);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ADMMessageHandler.class.getName(), started.getComponent().getClassName());
        Robolectric.setupService(ADMMessageHandlerRunner.class).handle(started);
        assertEquals("adm-7", PushRegistrar.getRegistrationId(app));
        assertTrue(PushRegistrar.isRegistered(app));
        // The flag set to true above reads false after a new id arrives, because the server does
        // not know the new id yet.
        assertFalse(PushRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void gcmIsChosenWithoutAdmReceivers() {
        removeAdmReceivers();
        PushRegistrar.checkManifest(app);
        PushRegistrar.setRegisteredOnServer(app, true);
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(null, IoHelper.getProperty(app, "AmazonRegistrationState", null));

        // GCM senders are joined by commas into one "sender" extra, and the request is addressed
        // to com.google.android.gsf.
        PushRegistrar.register(app, "sender-1", "sender-2");
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("sender-1,sender-2", request.getStringExtra("sender"));
    }

    @Test
    public void noPushWithoutAdmOrGcmReceivers() {
        removeAdmReceivers();
        removeReceiver(GCMBroadcastReceiver.class.getName());
        // A GCM id is stored beforehand, yet with no receivers declared PushRegistrar reports ""
        // and register starts no service.
        GCMRegistrar.setRegistrationId(app, "gcm-1");
        PushRegistrar.checkManifest(app);
        assertEquals("", PushRegistrar.getRegistrationId(app));
        assertFalse(PushRegistrar.isRegistered(app));
        PushRegistrar.register(app, "sender-1");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** Runs the library's ADM handler on the intent it was started with. */
    public static class ADMMessageHandlerRunner extends ADMMessageHandler {
        /**
         * onHandleIntent is protected, so this package-private method lets the test call it on the
         * intent the receiver started.
         */
        void handle(Intent intent) {
            onHandleIntent(intent);
        }
    }
}
