/*
 * Persists lastSaveTime in the private Neighbours_Save preferences through LoadSettings and
 * SaveSettings. It also holds static state for other code: three 99-slot blessing arrays of x, y
 * and GUID with blessNow, the mFullyBlessed list of ids and the ENABLED_ZIP flag.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class Neighbours
{
	protected static long lastSaveTime                  = 0;
	
	protected static int blessNow                       = 0;	
	protected static int[] blessX                       = new int[99];
    protected static int[] blessY                       = new int[99];
    protected static long[] blessGUID                   = new long[99];
    public static     boolean ENABLED_ZIP               = true;
    
    
    public static LinkedList<Long> mFullyBlessed = new LinkedList<Long>();
    
    protected static void LoadSettings()
	{
		try
		{
		   SharedPreferences udata = SDLActivity.mSingleton.getSharedPreferences("Neighbours_Save", Context.MODE_PRIVATE);
		   
		   // Falls back to 0 when nothing has been saved; a failure to read keeps the current
		   // value and is only logged.
		   lastSaveTime = udata.getLong("LastSaveTime", 0);
		}
		catch (Exception ex)
		{
			IntLog.d("MCdev3", "Failed to load params: " + ex.toString());
		}
	}
	
	protected static void SaveSettings()
	{
        try
        {
          SharedPreferences udata = SDLActivity.mSingleton.getSharedPreferences("Neighbours_Save", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = udata.edit();
          editor.putLong("LastSaveTime", lastSaveTime);
          // commit writes the preference synchronously before returning.
          editor.commit();
        }
        catch (Exception ex)
        {
          IntLog.d("MCdev3", "Save param failed: " + ex.toString());
        } 
	}
	

}
