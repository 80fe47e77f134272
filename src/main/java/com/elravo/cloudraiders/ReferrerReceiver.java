package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the referrer of the store's INSTALL_REFERRER broadcast under Referrer_settings/referrer,
 * where jni_getRef, EventCall.GetRef and jni_getReferral read it.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // commit writes at once, before the receiver returns; a missing extra removes the key, so
        // GetRef gives "".
        context.getSharedPreferences("Referrer_settings", 0).edit().putString("referrer", intent.getStringExtra("referrer")).commit();
    }
}
