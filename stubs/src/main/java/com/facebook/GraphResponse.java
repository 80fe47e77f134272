// Stand-in for the Facebook SDK's GraphResponse: the Graph API's JSON answer, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;
    private final String raw;

    GraphResponse(int status, String body) {
        // An answer that is a JSON array or not JSON leaves both json and error null here; the
        // SDK's GraphResponse keeps arrays for getJSONArray.
        JSONObject parsed = null;
        try {
            parsed = new JSONObject(body);
        } catch (Exception e) {
        }
        JSONObject graphError = parsed == null ? null : parsed.optJSONObject("error");
        raw = body;
        if (status >= 400 || graphError != null) {
            json = null;
            error = new FacebookRequestError(status, graphError != null ? graphError.optString("message") : body);
        } else {
            json = parsed;
            error = null;
        }
    }

    GraphResponse(FacebookRequestError error) {
        this.json = null;
        this.error = error;
        this.raw = null;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? "OK" : "error") + ", graphObject: " + json + ", error: " + error + ", raw: " + raw + "}";
    }
}
