/*
 * Builds the "Device Info" metric (code "di") from hardware, screen, network and identifier values
 * of the device. Both constructors call addDeviceParameters after handling the advertising id: one
 * takes the id from the caller, the other asks DeviceUtils.getAdvertiserID and stores it from a
 * callback. Values that depend on a permission or may be absent are stored only when present.
 * toJSON writes some keys directly and the others through addValueIfConsist.
 */
package com.eltenix.core.data.metrics.simple;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.eltenix.cheat.StatsTracker;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.extensions.udids.D2dUdidProvider;
import com.eltenix.core.extensions.udids.OpenUdidProvider;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.OnGetUdid;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends Metric {
    private static final long serialVersionUID = 3L;

    public DeviceInfo(Context context, String advertisingId) {
        super("Device Info", "di");
        // The id is stored as given, even when null or empty, unlike the callback path in the
        // other constructor.
        addParameter("advertisingId", advertisingId);
        addDeviceParameters(context);
    }

    public DeviceInfo(final Context context) {
        super("Device Info", "di");
        // advertisingId is set inside the callback, so it reaches toJSON only if the callback has
        // run with a non-empty value before toJSON is called.
        DeviceUtils.getAdvertiserID(context, new OnGetUdid() {
            @Override
            public final void onGet(String value) {
                if ((value != null) && !value.equals("")) {
                    addParameter("advertisingId", value);
                }
            }
        }
        );
        addDeviceParameters(context);
    }

    private void addDeviceParameters(Context context) {
        String serialId = DeviceUtils.getSerialId();
        if (serialId != null) {
            addParameter("serialId", serialId);
        }
        addParameter("deviceVersion", Build.VERSION.RELEASE);
        Point resP = DeviceUtils.getScreenResolution(context);
        // Formats the size as width, "x", height, so a Point of (1080, 1920) becomes "1080x1920".
        addParameter("screenResolution", resP.x + "x" + resP.y);
        addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
        addParameter("inch", DeviceUtils.getScreenInches(context));
        addParameter("deviceOS", "Android");
        String wifiMac = "";
        // The MAC is read only when ACCESS_WIFI_STATE is granted. A null address from the system
        // becomes the empty string, and an empty value is not stored.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            String mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            wifiMac = mac == null ? "" : mac;
        }
        if (!wifiMac.equals("")) {
            addParameter("macWifi", wifiMac);
        }
        String imei = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // getDeviceId can return null, which the check below handles. Without
            // READ_PHONE_STATE, or where the system refuses it (Android 10 and later), imei stays
            // empty and is omitted.
            try {
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
            }
        }
        if ((imei != null) && !imei.equals("")) {
            addParameter("imei", imei);
        }
        addParameter("androidId", DeviceUtils.getAndroidID(context));
        String odin = StatsTracker.getOdin(context);
        addParameter("odin", odin);
        // openUdid is added only when the provider reports itself available, while odin and
        // d2dUdid are added unconditionally.
        if (OpenUdidProvider.isAvailable()) {
            addParameter("openUdid", OpenUdidProvider.getUdid());
        }
        addParameter("d2dUdid", D2dUdidProvider.getUdid(context));
        addParameter("manufacturer", DeviceUtils.getManufacturer());
        addParameter("model", DeviceUtils.getModel());
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // These five keys are put directly. Keys the constructor adds only conditionally, such
            // as macWifi, imei, advertisingId, openUdid and serialId, go through addValueIfConsist
            // instead.
            jsonObject.put("deviceVersion", getParameter("deviceVersion"));
            jsonObject.put("screenResolution", getParameter("screenResolution"));
            jsonObject.put("screenDpi", getParameter("screenDpi"));
            jsonObject.put("androidId", getParameter("androidId"));
            jsonObject.put("deviceOS", getParameter("deviceOS"));
            addValueIfConsist("macWifi", jsonObject);
            addValueIfConsist("imei", jsonObject);
            addValueIfConsist("advertisingId", jsonObject);
            addValueIfConsist("odin", jsonObject);
            addValueIfConsist("openUdid", jsonObject);
            addValueIfConsist("d2dUdid", jsonObject);

            addValueIfConsist("serialId", jsonObject);
            addValueIfConsist("inch", jsonObject);
            addValueIfConsist("manufacturer", jsonObject);
            addValueIfConsist("model", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
