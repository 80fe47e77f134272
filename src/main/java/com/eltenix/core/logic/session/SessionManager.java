/*
 * Tracks sessions with a nesting depth. Each startSession raises the depth and each endSession
 * lowers it, and the current session only moves to finishedSessions when the depth reaches zero.
 * On start, a just-finished session may be reopened with the gap added as delay. Every remaining
 * finished session is then reported to SDKClient as a metric and removed.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SessionManager implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String className = SessionManager.class.getName();

    private SessionData currentSession;
    private ArrayList<SessionData> finishedSessions;
    /**
     * Counts startSession calls not yet matched by endSession.
     */
    private int depth;

    public SessionManager() {
        this.finishedSessions = new ArrayList<SessionData>();
        this.depth = 0;
    }

    public final void startSession(int level) {
        // Only the most recent finished session can be reopened.
        if (finishedSessions.size() > 0) {
            SessionData lastSession = finishedSessions.get(finishedSessions.size() - 1);
            long delay = DeviceUtils.getCurrentUnixTime() - lastSession.getEndTime();
            // a session restarted within 10 seconds continues the previous one
            if (delay <= 10) {
                finishedSessions.remove(finishedSessions.size() - 1);
                currentSession = lastSession;
                currentSession.addDelay(delay);
            }
        }

        // A session still open from a nested start is reused rather than replaced.
        if (currentSession == null)
            currentSession = new SessionData(level);

        Iterator<SessionData> iterator = finishedSessions.iterator();
        while (iterator.hasNext()) {
            SessionData session = iterator.next();
            // Each session is reported under its end level. Sessions enter this list only after
            // close, so toMetric returns a metric rather than null.
            SDKClient.getInstance().addMetric(session.getEndLevel(), session.toMetric());
            iterator.remove();
        }

        depth++;
    }

    public final void endSession(int endLevel) {
        if (currentSession != null) {
            // With two starts and one end, the depth is 1: the session is closed but stays
            // current, and the next end overwrites its end time and level.
            depth--;
            currentSession.close(endLevel);
            if (depth == 0) {
                finishedSessions.add(currentSession);
                currentSession = null;
            }
        }
    }

    /**
     * Only the depth is zeroed; the current session and the finished list are left unchanged.
     */
    public final void reset() {
        depth = 0;
    }

    public final SessionData getCurrentSession() {
        return currentSession;
    }

}
