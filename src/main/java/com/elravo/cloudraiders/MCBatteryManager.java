package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Battery receiver with temperature and frame-rate limits; its switch, pause and receive methods
 * currently do nothing.
 */
public class MCBatteryManager extends BroadcastReceiver
{
	public static int mCriticalTemperature = 380; 	//Critical battery temperature
	public static int mLowTemperature = 350; 		//Low battery temperature
	public static int mFPS15 = 65;					//Threshold for 15 FPS
	public static int mFPS20 = 50;					//Threshold for 20 FPS

	protected static MCBatteryManager mInstance = null;

	protected int mCapNow = 0;

	//Is it enabled/disabled
	protected boolean mIsEnabled = false;
	/**
	 * Starts paused until SetPaused changes it.
	 */
	protected boolean mIsPaused = true;

	//Are we registered?
	protected boolean mIsRegistered = false;

	//Get the instance
	public static MCBatteryManager getInstance()
	{
		// Lazy creation with no locking; callers share one receiver.
		if(mInstance == null)
			mInstance = new MCBatteryManager();

		return mInstance;
	}

	//Constructor
	public MCBatteryManager()
	{

	}

	//Enable/disable the receiver
	public void SetEnabled(boolean theIsEnabled)
	{
	}

	//Pause/Unpause the receiver
	public void SetPaused(boolean theIsPaused)
	{
	}

	@Override
	public void onReceive(Context theContext, Intent theIntent)
	{
	}
}
