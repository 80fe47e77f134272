/*
 * Fetches a GCM registration token on the IntentService worker thread. The sender ID comes from
 * the string resource "gcm_defaultSenderId" or, when that is absent, from the manifest meta-data
 * "PUSH_SENDER_ID". Once the token is fetched, it is given to the push listener and saved, and the
 * outcome is recorded as the "sentTokenToServer" preference. A local "registrationComplete"
 * broadcast follows on both the success path and the caught-failure path.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushListener;
import com.eltenix.push.a;
import com.eltenix.push.utils.c;
import com.google.android.gms.iid.InstanceID;

public class DTDRegistrationIntentService extends IntentService {
    public DTDRegistrationIntentService() {
        super("DTDRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String packageName = getPackageName();
            String serviceDefaultSenderId = "gcm_defaultSenderId";

            PackageManager manager = getPackageManager();
            Resources apkResources = manager.getResourcesForApplication(packageName);
            InstanceID instanceID = InstanceID.getInstance(this);

            String senderId = null;
            // getIdentifier returns 0 when no such string resource exists; that case falls back to
            // the manifest meta-data.
            int rId = apkResources.getIdentifier(serviceDefaultSenderId, "string", packageName);
            if (rId != 0) {
                senderId = getString(rId);
            } else {
                try {
                    PackageManager packageManager = getPackageManager();
                    if (packageManager != null) {
                        ApplicationInfo ai = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = ai.metaData;
                        if (bundle != null && bundle.containsKey("PUSH_SENDER_ID")) {
                            senderId = bundle.getString("PUSH_SENDER_ID");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CoreLog.d("ElteNix", "SenderID: " + senderId);
            if (senderId != null) {
                // onHandleIntent runs on a worker thread, so this token request does not block the
                // UI thread.
                String token = instanceID.getToken(senderId, "GCM", null);
                notifyListener(token);
                saveToken(token);
                // Set to true only when notifying and saving both finish; an exception from either
                // one sets it to false in the catch below.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } else {
                // With no sender ID, the sentTokenToServer flag is left unchanged, so its earlier
                // value remains.
                CoreLog.e("ElteNix", "SenderId null");
            }

        } catch (Exception e) {
            CoreLog.e("DTDRegistrationIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Sent after the try/catch, so receivers learn that the attempt ended, whether it
        // succeeded or failed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void notifyListener(String token) {
        // The listener may be null, in which case the token is not reported to anyone.
        PushListener pushListener = a.a().c();
        if (pushListener != null)
            pushListener.onRegisteredForPushNotifications(token);
    }

    /**
     * The token is passed to c.a and, wrapped in a metrics.c, to utils.a.a; on first launch
     * SDKClient also sends its buffered events.
     */
    private void saveToken(String token) {
        c.a(this, token);
        com.eltenix.push.utils.a.a(this, new com.eltenix.push.data.metrics.c(token));
        if (SDKClient.getInstance().isFirstLaunch())
            SDKClient.getInstance().sendBufferedEvents();
    }
}
