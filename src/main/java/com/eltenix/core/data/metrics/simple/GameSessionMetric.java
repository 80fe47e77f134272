/*
 * Records one game session as the metric "Game Session" (code "gs"): start time, length, and the
 * reason codes of the start and end events. The short constructor ends the session at the current
 * time with no paused time and delegates to the full one. toJSON writes the four stored
 * parameters.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameSessionMetric extends Metric {
    public GameSessionMetric(long date, StartSessionEvent startReason, EndSessionEvent endReason) {
        this(date, startReason, DeviceUtils.getCurrentUnixTime(), endReason, 0L);
    }

    public GameSessionMetric(long date, StartSessionEvent startReason, long endDate, EndSessionEvent endReason, long pausedTime) {
        super("Game Session", "gs");
        addParameter("timestamp", date);
        // Length is active time, end minus start minus pause. A start of 1000, an end of 1600 and
        // 100 paused give 500, in the same units as the inputs.
        addParameter("length", endDate - date - pausedTime);
        addParameter("startReason", startReason.getReasonCode());
        addParameter("endReason", endReason.getReasonCode());
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timestamp", getParameter("timestamp"));
            jsonObject.put("length", getParameter("length"));
            jsonObject.put("startReason", getParameter("startReason"));
            jsonObject.put("endReason", getParameter("endReason"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
