// Stand-in for the Facebook SDK's GameRequestDialog: shows no dialog; the request is sent as a Graph POST to
// me/apprequests (see GraphRequest.graphUrl), whose answer's "request" and "to" make the result.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    /**
     * The activity is ignored; the SDK shows its request dialog over it, where the player may also
     * cancel.
     */
    public GameRequestDialog(Activity activity) {
    }

    /**
     * The callback manager is ignored, unlike in the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        Bundle params = new Bundle();
        params.putString("message", content.getMessage());
        params.putString("data", content.getData());
        params.putString("to", content.getTo());
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/apprequests",
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (callback == null) return;
                        JSONObject json = response.getJSONObject();
                        if (response.getError() != null || json == null) {
                            callback.onError(new FacebookException(String.valueOf(response.getError())));
                            return;
                        }
                        List<String> to = new ArrayList<String>();
                        JSONArray recipients = json.optJSONArray("to");
                        for (int i = 0; recipients != null && i < recipients.length(); i++) {
                            to.add(recipients.optString(i));
                        }
                        callback.onSuccess(new Result(json.optString("request", null), to));
                    }
                });
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.executeAsync();
    }

    public static final class Result {
        private final String requestId;
        /**
         * No getter gives out the recipients here; the SDK's Result returns them through
         * getRequestRecipients.
         */
        private final List<String> to;

        Result(String requestId, List<String> to) {
            this.requestId = requestId;
            this.to = to;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
