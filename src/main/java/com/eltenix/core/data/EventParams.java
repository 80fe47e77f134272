/*
 * Collects the app version, the SDK version and, when non-empty, a config version into a map, and
 * copies them into a JSONObject when toJson is called.
 */
package com.eltenix.core.data;

import android.content.Context;

import com.eltenix.cheat.StatsTracker;
import com.eltenix.core.ElteNix;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class EventParams {
    private HashMap<String, Object> params = new HashMap<String, Object>();

    public EventParams(Context context, String configVersion) {
        params.put("appVersion", StatsTracker.getAppVersion(context));
        params.put("sdkVersion", ElteNix.getSdkVersion());
        // A null or empty configVersion leaves the key out.
        if(!(configVersion == null || configVersion.equals(""))) params.put("configVersion", configVersion);
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Key order follows HashMap iteration and is unspecified; a failure prints the stack
            // trace and the partly filled object is returned.
            for (Map.Entry<String, Object> item : params.entrySet()) {
                json.put(item.getKey(), item.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
