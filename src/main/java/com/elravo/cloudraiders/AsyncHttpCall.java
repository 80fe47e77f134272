/*
 * Performs one HTTP GET on its own thread and keeps the whole response body in memory for the
 * caller. The caller starts the thread and must wait for it to end, for example with join, before
 * GetStatus and GetBuffer give final values. Until then the status is false and the buffer is
 * null.
 */
package com.elravo.cloudraiders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHttpCall extends Thread{
	private String url;
	private boolean resultStatus = false;
	private byte[] resultBuffer;
	
	public AsyncHttpCall(String theURL) {
		url = theURL;
	}

	public boolean GetStatus() {
		return resultStatus;
	}
	
	public byte[] GetBuffer() {
		return resultBuffer;
	}

	public void run() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet msg = new HttpGet(url);

		try {
			HttpResponse httpresp = httpclient.execute(msg);
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			httpresp.getEntity().writeTo(outstream);
			// The status becomes true for any response that arrives, whatever its HTTP status
			// code, so an error page body is also returned as success.
			resultStatus = true;
			resultBuffer = outstream.toByteArray();
		} catch (ClientProtocolException e) {
			IntLog.d("STM_dev", "AsyncHttpCall() ClientProtocolException");
			// On failure the buffer keeps its previous value, which is null on a new object.
			resultStatus = false;
		} catch (IOException e) {
			// Это общее исключение и может возникать, когда нет интернет
			// соединения.
			IntLog.d("STM_dev", "AsyncHttpCall() IOException");
			resultStatus = false;				
		}
		
	}

}
