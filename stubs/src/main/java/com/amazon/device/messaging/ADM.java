// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM. Registration is
// asked of the ADM service by intent; the id it hands back (through ADMMessageHandlerBase)
// is kept in this app's preferences. Not the real SDK.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public class ADM {
    static final String PREFS_NAME = "com.amazon.device.messaging";
    static final String KEY_REGISTRATION_ID = "registration_id";
    static final String ADM_PACKAGE = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        if (context == null) throw new NullPointerException("context must not be null");
        this.context = context;
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, null);
    }

    public void startRegister() {
        sendRequest("com.amazon.device.messaging.intent.REGISTER");
    }

    public void startUnregister() {
        sendRequest("com.amazon.device.messaging.intent.UNREGISTER");
    }

    private void sendRequest(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(ADM_PACKAGE);
        intent.putExtra("app", context.getPackageName());
        context.startService(intent);
    }

    static void storeRegistrationId(Context context, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, id).commit();
    }
}
