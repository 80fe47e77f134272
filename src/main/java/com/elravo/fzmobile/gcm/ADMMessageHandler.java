/*
 * Receives Amazon Device Messaging callbacks and passes them into the shared push code. The nested
 * Receiver ties ADM broadcasts to this handler. Each new registration ID clears the
 * server-registration flag in PushRegistrar, and each incoming message goes to PushMessager to be
 * shown as a notification.
 */
package com.elravo.fzmobile.gcm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase {
    private final Logger logger = Logger.getLogger("ADMMessageHandler");

    public ADMMessageHandler() {
        super("");
    }

    public ADMMessageHandler(String className) {
        super(className);
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        // When PushRegistrar is in the ADM state, this stores "AmazonRegistrationState" as false,
        // so isRegisteredOnServer reports false for the new ID until the flag is set to true
        // again.
        PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
        logger.log(Level.FINE, "Device registered in ADM with id "+newRegistrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        logger.log(Level.FINE, "Device unregistered in ADM");
    }

    @Override
    protected void onRegistrationError(String errorId) {
    }

    @Override
    protected void onMessage(final Intent message) {
        PushMessager.onMessageHandler(getBaseContext(), message);
    }

    /**
     * The no-argument constructor binds ADM broadcasts to ADMMessageHandler, so the platform can
     * create the receiver from the manifest.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(ADMMessageHandler.class);
        }
    }

}
