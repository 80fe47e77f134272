/*
 * Stores and reads string and int values in the private preferences file "MCSettings" of the
 * current activity. Each call opens the file itself, and any exception, such as a null activity,
 * is logged and swallowed.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings
{
	public static void SetSetting(String theSetting, String theVal)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(theSetting, theVal);
			// commit writes synchronously before returning.
			editor.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());	
		}
	}
	
	public static String GetSetting(String theSetting, String theDefVal)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			// Returns theDefVal when the key is absent or reading fails.
			theDefVal = settings.getString(theSetting, theDefVal);
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());	
		}		
		return theDefVal;
	}
	
	public static void SetSetting(String theSetting, int theVal)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(theSetting, theVal);
			editor.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());	
		}
	}
	
	public static int GetSetting(String theSetting, int theDefVal)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			// A key saved as a string makes getInt throw ClassCastException, so the default comes
			// back.
			theDefVal = settings.getInt(theSetting, theDefVal);
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());	
		}		
		return theDefVal;
	}
}
