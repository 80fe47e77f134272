/*
 * Holds a limited number of named event parameters, split into numeric, string and date maps. The
 * constructor reads the limit from the SDK client's network storage, falling back to 10. Every put
 * method checks the combined count across all three maps before storing. Null keys are ignored
 * silently, and over-limit puts are dropped with a debug log. The getters return the maps
 * themselves, so callers such as the record serializer can edit them in place.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public final class CustomEventParams implements Serializable {

    private static final String TAG = CustomEventParams.class.getSimpleName();
    /**
     * This field is static, so every instance shares it, and it is overwritten each time any
     * instance is constructed.
     */
    private static  int maxParams = 10;
    private HashMap<String, Number> numberParams;
    private HashMap<String, String> stringParams;
    private HashMap<String, Long> dateParams;

    public CustomEventParams() {
        super();
        numberParams = new HashMap<String, Number>();
        stringParams = new HashMap<String, String>();
        dateParams = new HashMap<String, Long>();
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        // SDKClient.getInstance() must be usable whenever an instance is created, including when
        // CustomEventRecord.toJSON creates one.
        maxParams = networkStorage == null ? 10 : networkStorage.getMaxParamsCount();
    }

    public final void putInteger(String key, int value) {
        if (key != null) {
            if (this.hasRoomForParam()) {
                // Int, float, double and long values all share the number map, so reusing a key
                // across these types replaces the earlier value.
                numberParams.put(key, value);
            } else {
	            CoreLog.d("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public final void putString(String key, String value) {
        if (key != null) {
            if (this.hasRoomForParam()) {
                if (value == null) {
                    // A null string is stored as empty, so the key is still recorded and counted.
                    value = "";
                }
                stringParams.put(key, value);
            } else {
                CoreLog.d("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public final void putFloat(String key, float value) {
        if (key != null) {
            if (this.hasRoomForParam()) {
                numberParams.put(key, value);
            } else {
                CoreLog.d("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public final void putDate(String key, Date value) {
        if (key != null) {
            if (this.hasRoomForParam()) {
                if(value == null){
                    // A null date falls back to the current time; dates are kept as epoch
                    // milliseconds from Date.getTime().
                    value = new Date();
                }
                dateParams.put(key, value.getTime());
            } else {
                CoreLog.d("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public final void putDouble(String key, double value) {
        if (key != null) {
            if (this.hasRoomForParam()) {
                numberParams.put(key, value);
            } else {
	            CoreLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public final void putLong(String key, long value) {
        if (key != null) {
            if (this.hasRoomForParam()) {
                numberParams.put(key, value);
            } else {
                CoreLog.d("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    private boolean hasRoomForParam() {
        // The check ignores whether the key is already present, so once the limit is reached even
        // replacing an existing key is refused. For example, with 10 params and a limit of 10,
        // putString on a present key is dropped.
        return getParamsCount() < maxParams;
    }

    public final int getParamsCount() {
        return numberParams.size() + stringParams.size() + dateParams.size();
    }

    public final HashMap<String, Number> getNumberParams() {
        return numberParams;
    }

    public final HashMap<String, String> getStringParams() {
        return stringParams;
    }

    public final HashMap<String, Long> getDateParams() {
        return dateParams;
    }

}
