/*
 * Sends one HTTP GET on a background thread, like StaticAsyncHttpCall but without its empty-URL
 * check or waitAnswer flag. HandleOk or HandleFailed runs after every request, and both only log.
 */
package com.elravo.cloudraiders;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall2 extends Thread {
	private String url;
	
	private StaticAsyncHttpCall2(String theUrl)
	{
		url = theUrl;
	}
	
	public static void Request(String theUrl) {
		IntLog.d("MC_req2", "EventCall: Request: "+theUrl);
		(new Thread(new StaticAsyncHttpCall2(theUrl))).start();
	}
	
	protected void HandleFailed()
	{
		IntLog.d("MC_req2", "EventCall: HandleFailed (url: "+url+")");
	}
	
	protected void HandleOk()
	{
		IntLog.d("MC_req2", "EventCall: HandleOk");
	}

	public void run() {
		IntLog.d("MC_req2", "EventCall: Run ok!");
		HttpURLConnection conn = null;
    	try {
    		URL u = new URL(url);
    		conn = (HttpURLConnection) u.openConnection(); 
    		conn.setRequestMethod("GET");
    		conn.setConnectTimeout(10000);
    		conn.connect();
    		conn.getContent();
    		// Only status 200 is success. Other codes, a connect taking over 10 s, or any
    		// exception report failure.
    		if(conn.getResponseCode() != 200) {
    			HandleFailed();
    		}else {
    			HandleOk();
    		}
    	} catch(Exception ex) {
    		HandleFailed();
    	} finally {
    		if(conn != null)
		        conn.disconnect();
    	}
		
	}
}
