// Stand-in for the Facebook SDK's GraphRequest: sends the request over HTTP to the Graph API at graphUrl
// (a setting) with the current token, GET/DELETE parameters in the query, POST ones as multipart form data.
package com.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {
    /** Base URL of the Graph API. */
    public static String graphUrl = "https://graph.facebook.com";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;

    public GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /**
     * The context is ignored here; the SDK's request reads the device's advertising ids from it.
     */
    public static GraphRequest newCustomAudienceThirdPartyIdRequest(AccessToken accessToken, Context context, Callback callback) {
        return new GraphRequest(accessToken, "me/custom_audience_third_party_id", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = send();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Sends on its own thread; the callback runs on the main thread. */
    public void executeAsync() {
        // Returns nothing and starts a new thread for each call, whereas the SDK's executeAsync
        // returns a GraphRequestAsyncTask.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final GraphResponse response = send();
                if (callback != null) {
                    main.post(new Runnable() {
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }).start();
    }

    private GraphResponse send() {
        try {
            boolean post = httpMethod == HttpMethod.POST;
            Uri.Builder uri = Uri.parse(graphUrl + "/" + graphPath).buildUpon();
            if (accessToken != null) {
                uri.appendQueryParameter("access_token", accessToken.getToken());
            }
            String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value == null) {
                    continue;
                }
                if (!post) {
                    uri.appendQueryParameter(key, String.valueOf(value));
                    continue;
                }
                boolean file = value instanceof byte[];
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
                        + (file ? "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream" : "")
                        + "\r\n\r\n").getBytes("UTF-8"));
                body.write(file ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
                body.write("\r\n".getBytes("UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (post) {
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = connection.getOutputStream();
                body.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            connection.disconnect();
            return new GraphResponse(status, answer.toString("UTF-8"));
        } catch (IOException e) {
            return new GraphResponse(new FacebookRequestError(-1, e.toString()));
        }
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
    }
}
