// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageReceiver: hands
// each ADM broadcast to the handler service it was made for. Not the real SDK.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> handlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, handlerClass);
        context.startService(serviceIntent);
    }
}
