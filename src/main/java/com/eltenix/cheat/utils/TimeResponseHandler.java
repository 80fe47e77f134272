/*
 * Parses a Response body as JSON and, when it has a "time" field, passes that value as a long to
 * the TimestampListener; empty bodies, non-JSON bodies and bodies without "time" are ignored
 * silently.
 */
package com.eltenix.cheat.utils;

import com.eltenix.cheat.listener.TimestampListener;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TimeResponseHandler implements OnRequestSend {
    private TimestampListener listener;

    /**
     * The TimeVerifier argument is not stored or used.
     */
    TimeResponseHandler(TimeVerifier timeVerifier, TimestampListener timestampListener) {
        listener = timestampListener;
    }

    @Override
    public final void OnSend(Response response) {
        try {
            if (!response.getResponseMessage().equals("")) {
                JSONObject responseObject = new JSONObject(response.getResponseMessage());
                if (responseObject.has("time")) {
                    if (listener != null) listener.onTimestamp(responseObject.optLong("time"));
                }
            }
        } catch (JSONException e) {}
    }
}
