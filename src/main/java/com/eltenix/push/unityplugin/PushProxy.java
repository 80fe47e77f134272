/*
 * Bridges push events to a Unity game object whose name is set later. connect initialises the push
 * manager with the intent and returns one shared instance, whose constructor registers a listener
 * with PushNotifier. Each event is stored in a pending field and sent at once if a listener name
 * is known; otherwise it waits until setListenerName, which flushes registration, error and
 * message in that order. Only the latest value of each kind is kept, so a second event that
 * arrives before the name is set overwrites the first.
 */
package com.eltenix.push.unityplugin;

import android.content.Intent;

import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.PushNotifier;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushProxy {
    /**
     * ElteNixPushManager.init runs on every call, while the proxy and its listener are created
     * only on the first call.
     */
    public static PushProxy connect(Intent intent) {
        ElteNixPushManager.init(intent);
        if (instance == null) {
            instance = new PushProxy();
        }

        return instance;
    }

    /**
     * Name of the Unity game object that receives the UnitySendMessage calls. It is null until
     * setListenerName runs.
     */
    private String listenerName;
    /**
     * This and the next two fields each hold one undelivered value, cleared only after it has been
     * handed to sendToUnity.
     */
    private String pendingDeviceId;
    private String pendingError;
    private String pendingMessage;

    private static PushProxy instance;
    private PushListener listener;

    private PushProxy() {
        this.listener = new PushListener() {
            @Override
            public void onRegisteredForPushNotifications(String deviceId) {
                pendingDeviceId = deviceId;
                flushPendingRegistration();
            }

            @Override
            public void onFailedToRegisteredForPushNotifications(String error) {
                pendingError = error;
                flushPendingError();
            }

            @Override
            public void onPushNotificationsReceived(HashMap<String, Object> message) {
                try {
                    // The message map is serialised to a JSON object string, so a map with one
                    // entry alert to Hi becomes {"alert":"Hi"}. If conversion fails, the error is
                    // printed and the message is dropped.
                    pendingMessage = (new JSONObject(message)).toString();
                    flushPendingMessage();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        PushNotifier.getInstance().setPushListener(this.listener);
    }

    public void setListenerName(String name) {
        this.listenerName = name;
        this.flushPendingRegistration();
        this.flushPendingError();
        this.flushPendingMessage();
    }

    /**
     * The pending value is cleared once sent, even if sendToUnity failed silently, so a failed
     * delivery is not retried.
     */
    private void flushPendingMessage() {
        if (this.pendingMessage != null) {
            if (this.listenerName != null) {
                this.sendToUnity("onPushNotificationsReceived", this.pendingMessage);
                this.pendingMessage = null;
            }
        }
    }

    private void flushPendingError() {
        if (this.pendingError != null) {
            if (this.listenerName != null) {
                this.sendToUnity("onFailedToRegisteredForPushNotifications", this.pendingError);
                this.pendingError = null;
            }
        }
    }

    private void flushPendingRegistration() {
        if (this.pendingDeviceId != null) {
            if (this.listenerName != null) {
                this.sendToUnity("onRegisteredForPushNotifications", this.pendingDeviceId);
                this.pendingDeviceId = null;
            }
        }
    }

    /**
     * UnityPlayer is found by reflection, so this class needs no compile-time reference to Unity.
     * If the class or method is missing or the call throws, the message is dropped without notice.
     */
    private void sendToUnity(String method, String arg) {
        if (this.listenerName != null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Method sendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                sendMessageMethod.invoke(null, this.listenerName, method, arg);
            }
            catch (Exception ex) {

            }
        }
    }

}
