/*
 * Sends one HTTP GET on a background thread so the caller never waits on the network. Request
 * builds an instance and starts it, and run makes the call. When waitAnswer is set, run reports
 * the outcome through HandleOk or HandleFailed, and both of those only log.
 */
package com.elravo.cloudraiders;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread {
	private String url;
	private boolean waitAnswer;
	
	private StaticAsyncHttpCall(String theUrl, boolean theWaitAnswer)
	{
		url = theUrl;
		waitAnswer = theWaitAnswer;
	}
	
	/**
	 * An empty URL is dropped here without starting a thread.
	 */
	public static void Request(String theUrl, boolean theWaitAnswer) {
		IntLog.d("MC_req", "EventCall: Request: "+theUrl);
		if(!theUrl.equalsIgnoreCase(""))
			(new Thread(new StaticAsyncHttpCall(theUrl, theWaitAnswer))).start();
	}
	
	protected void HandleFailed()
	{
		IntLog.d("MC_req", "EventCall: HandleFailed (url: "+url+")");
	}
	
	protected void HandleOk()
	{
		IntLog.d("MC_req", "EventCall: HandleOk");
	}

	public void run() {
		IntLog.d("MC_req", "EventCall: Run ok!");
		HttpURLConnection conn = null;
    	try {
    		URL u = new URL(url);
    		conn = (HttpURLConnection) u.openConnection(); 
    		conn.setRequestMethod("GET");
    		conn.setConnectTimeout(10000);
    		conn.connect();
    		conn.getContent();
    		// Only status 200 counts as success. Any other code, a connect that takes over 10 s,
    		// or any exception counts as failure, and a connection once opened is disconnected in
    		// finally.
    		if(conn.getResponseCode() != 200) {
    			if(waitAnswer)
    			    HandleFailed();
    		}else {
    			if(waitAnswer)
    			    HandleOk();
    		}
    	} catch(Exception ex) {
    		if(waitAnswer)
    		    HandleFailed();
    	} finally {
    		if(conn != null)
		        conn.disconnect();
    	}
		
	}
}
