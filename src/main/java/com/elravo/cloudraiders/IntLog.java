/*
 * Forwards log messages to android.util.Log only for levels that are switched on. All five levels
 * start off, so nothing is written until SetLogLevel enables some.
 */
package com.elravo.cloudraiders;

import android.util.Log;

public class IntLog
{
	public static final int LOG_D = 0;
	public static final int LOG_V = 1;
	public static final int LOG_I = 2;
	public static final int LOG_W = 3;
	public static final int LOG_E = 4;
	
	/**
	 * Indexed by the LOG_ constants above.
	 */
	public static boolean logEnabled[] = {false,false,false,false,false};
	
	public static void SetLogLevel(String theVal)
	{
		// Takes dash-separated letters, so "d-e" enables debug and error. Unknown tokens are
		// ignored, levels are never switched off, and a null theVal throws.
		String aVals[] = theVal.split("-");
		for (int i=0;i<aVals.length;i++)
		{
			if (aVals[i].equals("d")) logEnabled[LOG_D] = true;
			if (aVals[i].equals("v")) logEnabled[LOG_V] = true;
			if (aVals[i].equals("i")) logEnabled[LOG_I] = true;
			if (aVals[i].equals("w")) logEnabled[LOG_W] = true;
			if (aVals[i].equals("e")) logEnabled[LOG_E] = true;
		}
	}
	
	public static void logTyped(int theType, String theTag, String theMessage, Throwable theEx)
	{
		// theType must be 0 to 4, or this lookup throws.
		if (logEnabled[theType])
		{
			switch (theType)
			{
			case LOG_D: Log.d(theTag,theMessage); break;
			case LOG_V: Log.v(theTag,theMessage); break;
			case LOG_I: Log.i(theTag,theMessage); break;
			case LOG_W: Log.w(theTag,theMessage); break;
			case LOG_E: 
				{
				// Only the error level passes the throwable on.
				if (theEx!=null)
				{
					Log.e(theTag,theMessage,theEx);
				}
				else
				{
					Log.e(theTag,theMessage);
				}
				break;
				}
			}
		}
	}
	
	public static void d(String theTag, String theMessage)
	{
		logTyped(LOG_D,theTag,theMessage,null);
	}
	
	public static void v(String theTag, String theMessage)
	{
		logTyped(LOG_V,theTag,theMessage,null);
	}
	
	public static void i(String theTag, String theMessage)
	{
		logTyped(LOG_I,theTag,theMessage,null);
	}
	
	public static void w(String theTag, String theMessage)
	{
		logTyped(LOG_W,theTag,theMessage,null);
	}
	
	public static void e(String theTag, String theMessage)
	{
		logTyped(LOG_E,theTag,theMessage,null);
	}
	
	public static void e(String theTag, String theMessage, Throwable theEx)
	{
		logTyped(LOG_E,theTag,theMessage,theEx);
	}
}
