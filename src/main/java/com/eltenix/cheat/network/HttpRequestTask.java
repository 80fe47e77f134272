/*
 * Runs one Request on an AsyncTask background thread and hands the Response to an OnRequestSend
 * listener in onPostExecute. doInBackground first checks the INTERNET permission, then
 * performRequest opens an HttpURLConnection, writes the zipped body for POST requests that have
 * data, and reads the whole reply into a string. A denied permission or an exception while
 * requesting yields a Response with code 0 and an empty body; a null request yields a null
 * Response.
 */
package com.eltenix.cheat.network;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.HttpMethod;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequestTask extends AsyncTask<Request, Integer, Response> {
	@SuppressWarnings("unused")
	private static final String TAG = CoreAsyncTask.class.getSimpleName();
	/**
	 * May be null, in which case the result is discarded.
	 */
	private OnRequestSend listener;
	
	public HttpRequestTask(OnRequestSend listener) {
		this.listener = listener;
	}

	@Override
    protected final Response doInBackground(final Request[] params) {
        // Only the first request passed to execute is used; any others are ignored.
        final Request request = params[0];
        Response result = null;
        // The permission check uses the Context held by the SDKClient singleton.
        if (SDKClient.getInstance().getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
        	Log.e("ElteNixCheat", "Permission denied (missing INTERNET permission?)");
        	result = new Response(0, "");
        } else {
        	if (request != null) {
        		result = performRequest(request);
	        }
        }
        
        // Null when the request was null, so the listener can receive null.
        return result;
    }
	
	@Override
    protected final void onPostExecute(Response result) {
        super.onPostExecute(result);
        
        if (listener != null) {
        	// Runs on the UI thread, after doInBackground has returned.
        	listener.OnSend(result);
        }
    }

	private static Response performRequest(final Request request) {
        Response response = null;
        try {
			URL url = new URL(request.getFullUrl());
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // setDoOutput(true) makes HttpURLConnection send a POST; when it is not called, the
            // request goes out as the default GET.
            if (request.getHttpMethod() == HttpMethod.POST) {
                if (request.getPostData() != null) {
                    // write post data
                    httpConn.setDoOutput(true);
                    OutputStream outputStream = httpConn.getOutputStream();
                    outputStream.write(request.getZippedPostData());
                    outputStream.flush();
                    outputStream.close();
                }
            }
            // HttpURLConnection.getInputStream throws for HTTP error statuses, so those replies
            // land in the catch and become code 0 with an empty body.
            String responseData = readStream(httpConn.getInputStream());
            response = new Response(httpConn.getResponseCode(), responseData);
        } catch (final Exception e) {
            e.printStackTrace();
            response = new Response(0, "");
        }
        return response;
    }

	private static String readStream(final InputStream in) throws IOException {
		byte[] buffer = new byte[32768];
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    int read_cnt;
	    // Reads in 32 KB chunks until read returns -1 at end of stream.
	    while ((read_cnt = in.read(buffer)) > 0) {
	        bos.write(buffer, 0, read_cnt);
	    }
	    // Decodes the bytes with the platform default charset.
	    return new String(bos.toByteArray());
	}

}
