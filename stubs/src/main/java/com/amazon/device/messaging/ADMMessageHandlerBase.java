// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageHandlerBase:
// an IntentService that turns ADM's REGISTRATION and RECEIVE intents into the callbacks.
// Not the real SDK.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            String registrationId = intent.getStringExtra("registration_id");
            if (error != null) {
                onRegistrationError(error);
            } else if (unregistered != null) {
                ADM.storeRegistrationId(this, null);
                onUnregistered(unregistered);
            } else if (registrationId != null) {
                ADM.storeRegistrationId(this, registrationId);
                onRegistered(registrationId);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        }
    }
}
