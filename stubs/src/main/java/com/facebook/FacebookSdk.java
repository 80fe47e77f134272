// Stand-in for the Facebook SDK's FacebookSdk: the stand-in SDK keeps no state that needs setting up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
