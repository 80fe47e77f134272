/*
 * Describes the host application as the metric "ApplicationInfo" with code "ai". It records the
 * SDK version, the package name as bundle id, the code and app versions from StatsTracker, and the
 * installer package when known. The constructor stores these as parameters, and toJSON reads them
 * back by key.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.cheat.StatsTracker;
import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationInfo extends Metric {
    public ApplicationInfo(Context context) {
        super("ApplicationInfo", "ai");
        addParameter("sdkVersion", ElteNix.getSdkVersion());
        addParameter("bundleId", context.getPackageName());
        addParameter("codeVersion", StatsTracker.getCodeVersion(context));
        addParameter("appVersion", StatsTracker.getAppVersion(context));

        // getInstallerPackageName returns null when the system records no installer for the
        // package. installationSource is therefore added only when an installer exists, and toJSON
        // writes it conditionally.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer != null) {
            addParameter("installationSource", installer);
        }
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdkVersion", getParameter("sdkVersion"));
            jsonObject.put("appVersion", getParameter("appVersion"));
            jsonObject.put("codeVersion", getParameter("codeVersion"));
            jsonObject.put("bundleId", getParameter("bundleId"));
            addValueIfConsist("installationSource", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
