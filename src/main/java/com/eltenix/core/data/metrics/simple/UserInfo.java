/*
 * Gathers user and environment details as the metric "User Info" (code "ui"): locale, IP, carrier,
 * network operator, a root flag, the HTTP user agent and a custom id from SDKClient. The
 * constructor stores each value as a parameter, skipping empty or zero ones. toJSON writes locale
 * and userAgent directly and the rest through addValueIfConsist.
 */
package com.eltenix.core.data.metrics.simple;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.eltenix.cheat.StatsTracker;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.RootDetector;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo
        extends Metric {
    public UserInfo(Context context) {
        super("User Info", "ui");
        Locale loc = context.getResources().getConfiguration().locale;
        // A missing locale is stored as the empty string, so the parameter that toJSON reads
        // directly is always set.
        addParameter("locale", loc == null ? "" : loc.toString());
        String ip = StatsTracker.getIp(true);
        if (!ip.equals("")) {
            addParameter("ip", ip);
        }
        String carrier = "";
        // The carrier is read only when READ_PHONE_STATE is granted. Otherwise it stays empty and
        // is not stored.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
        if (!carrier.equals("")) {
            addParameter("carrier", carrier);
        }
        int networkOperator = StatsTracker.getNetworkOperator(context);
        if (networkOperator != 0) {
            addParameter("networkOperator", networkOperator);
        }
        new RootDetector();
        // The three checks short-circuit, so later ones run only when earlier ones return false.
        // The flag is always stored: 1 when any check passes and 0 otherwise.
        boolean isRooted = (RootDetector.checkRootBinaries()) || (RootDetector.checkTestKeys()) || (RootDetector.checkSuperUserApk());
        if (isRooted) {
            addParameter("isRooted", 1);
        } else {
            addParameter("isRooted", 0);
        }
        // http.agent is a system property that can be unset. If it is, org.json drops the
        // userAgent key instead of writing null.
        addParameter("userAgent", System.getProperty("http.agent"));

        String userUdid = SDKClient.getInstance().getUserUdid();
        if (userUdid != null && !userUdid.equals("")) {
            addParameter("customUdid", userUdid);
        }
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locale", getParameter("locale"));
            addValueIfConsist("carrier", jsonObject);
            addValueIfConsist("ip", jsonObject);
            addValueIfConsist("isRooted", jsonObject);
            addValueIfConsist("customUdid", jsonObject);
            addValueIfConsist("networkOperator", jsonObject);
            jsonObject.put("userAgent", getParameter("userAgent"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
