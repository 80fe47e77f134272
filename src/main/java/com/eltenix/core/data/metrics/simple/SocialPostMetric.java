/*
 * Records one post to a social network as the metric "Social post" (code "sp"). It stores the
 * network name, the post reason and the creation time as parameters. The network name is also kept
 * in a field, so getNetworkName returns it without reading the parameters.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialPostMetric extends Metric {
    private String networkName;

    public SocialPostMetric(SocialNetwork socialNetwork, String reason) {
        super("Social post", "sp");
        this.networkName = socialNetwork.getNetworkName();
        addParameter("socialNetwork", socialNetwork.getNetworkName());
        addParameter("postReason", reason);
        // The timestamp is the construction time, not a time passed in by the caller.
        addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("socialNetwork", getParameter("socialNetwork"));
            jsonObject.put("postReason", getParameter("postReason"));
            jsonObject.put("timestamp", getParameter("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public final String getNetworkName() {
        return networkName;
    }
}
