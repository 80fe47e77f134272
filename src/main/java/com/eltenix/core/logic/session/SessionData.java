/*
 * Records one play session. The start time is set at creation, the end time, end level and end
 * event when the session is closed, and gaps are added up as delay. toMetric turns a closed
 * session into a GameSessionMetric for reporting.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.simple.GameSessionMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public final class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction and never changed by close. A session reopened by SessionManager
     * therefore keeps its original start.
     */
    private long startTime = DeviceUtils.getCurrentUnixTime();
    private long endTime;
    private int startLevel;
    private int endLevel;
    private long delay;
    private StartSessionEvent startSessionEvent;
    private EndSessionEvent endSessionEvent;

    public SessionData(int level) {
        this.startLevel = level;
        this.startSessionEvent = StartSessionEvent.New;
        this.delay = 0;
    }

    /**
     * Each call overwrites the end time and level, so the last close wins.
     */
    public final void close(int level) {
        this.endTime = DeviceUtils.getCurrentUnixTime();
        this.endSessionEvent = EndSessionEvent.Closed;
        this.endLevel = level;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final int getEndLevel() {
        return endLevel;
    }

    /**
     * Gaps add up across reopenings, for example two reopenings after 3 and 5 give 8.
     */
    public final void addDelay(long delay) {
        this.delay += delay;
    }

    public final GameSessionMetric toMetric() {
        // A session that was never closed has no end event, so it yields null instead of a metric.
        if (endSessionEvent == null) return null;
        return new GameSessionMetric(startTime, startSessionEvent, endTime, endSessionEvent, delay);
    }

    @Override
    public final String toString() {
        return "SessionData{" +
            "startTime=" + startTime +
            ", endTime=" + endTime +
            ", startLevel=" + startLevel +
            ", endLevel=" + endLevel +
            ", delay=" + delay +
            ", startSessionEvent=" + startSessionEvent +
            ", endSessionEvent=" + endSessionEvent +
            '}';
    }
}
