/*
 * Runs the Play licensing check and keeps its outcome in static state. mLicOK is 0 until an answer
 * arrives, 1 when access is allowed with at least one expansion URL, -1 after a denial or error,
 * and -2 after a denial whose reason is not 291. Reason 291 and application errors retry up to
 * three times in total, each after 15 seconds on a new thread. IsLicOK reports the status and
 * shows a splash once the check has failed.
 */
package com.elravo.cloudraiders;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public class InnoLicenseChecker 
{	
	private static LicenseChecker mChecker = null;
	private static APKExpansionPolicy mPolicy = null;
	private static int mLicOK = 0;//In the begining license status is unknown
	/**
	 * Static and never reset, so every check in the process shares the same three retries.
	 */
	private static int mRetryCount = 3;
	private static int mLicCode = 0;
	
	private static final byte[] SALT = new byte[] 
	{
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	public static void OnCreate()
	{
		CheckLicense();
	}
	
	public static void OnDestroy()
	{
		if (mChecker!=null)
		{
			mChecker.onDestroy();
			mChecker = null;
		}
	}
	
	public static void CheckLicense()
	{
		boolean aCheck = true;
		
		if (aCheck)
		{
			IntLog.d("ILC","--- Initing ---");
			try
			{
			 mPolicy = new APKExpansionPolicy(SDLActivity.mSingleton,new AESObfuscator(SALT, SDLActivity.mSingleton.getPackageName(), "OBFUSCATOR_SECRET_PLACEHOLDER"));
			 mPolicy.resetPolicy();
			 mChecker = new LicenseChecker(SDLActivity.mSingleton, mPolicy,"BASE64_PUBLIC_KEY_PLACEHOLDER");
			}
			catch (Exception e)
			{
				IntLog.d("ILC","Exception during init");
			}
			// If setup threw, mChecker is null and CheckAccess only logs the exception.
			CheckAccess();
		}
	}
	
	public static void Retry()
	{
		if (mRetryCount>0)
		{
			mRetryCount--;
			try
			{
				Thread aThread = new Thread(new Runnable()
				{
				    public void run() 
				    {
				        try 
				        {
				        	// Waits 15 seconds off the calling thread before asking again; an
				        	// interrupt only ends the wait early.
				        	Thread.sleep(15000);
				        } 
				        catch (Exception e) {}
				        CheckAccess();
				    }
				});
				aThread.start();
			}
			catch (Exception e)
			{
				IntLog.d("ILC","Exception during retry");
			}
		}
	}
	
	public static void CheckAccess()
	{
		try
		{ 	
		  IntLog.d("ILC","--- Checking ---");
	      mChecker.checkAccess(new LicenseCheckerCallback()
	      {
			@Override
			public void dontAllow(int reason) 
			{  
				try
				{
				mLicCode = reason; 
				IntLog.d("ILC","Is not allowed with reason: "+reason); 
				// Set before choosing between failing and retrying, so the status reads -1 while a
				// retry is pending.
				mLicOK = -1; 
				// 291 is the policy's "retry later" response
				if (reason !=291)
				{
					Failed();
				}
				else
				{
					Retry();
				}
				}
				catch (Exception e){} 
			}

			@Override
			public void applicationError(int errorCode) 
			{ 
				try
				{
				mLicCode = errorCode;	
				IntLog.d("ILC","Application error: "+errorCode); 
				mLicOK = -1;
				Retry();
				}
				catch (Exception e){} 
			}

			@Override
			public void allow(int reason) 
			{
				try
				{
				 mLicCode = reason;
				 IntLog.d("ILC","Is allowed with reason: "+reason); 
				 if (mPolicy!=null)
				 {
					int aCount = mPolicy.getExpansionURLCount();
					IntLog.d("ILC","Expansion count: "+aCount);
					IntLog.d("ILC","Expansion 0 url: "+mPolicy.getExpansionURL(0));
					// Without an expansion URL the status keeps its earlier value, such as 0 on a
					// first answer.
					if ((aCount>0)&&(mPolicy.getExpansionURL(0)!=null))
					{
						mLicOK = 1;
					}
				 }						 
				}
				catch (Exception e){} 
			}
		}); 
	  }
	  catch (Exception e)
	  {
		  IntLog.d("ILC","Exception during checking");		  
	  }	 
	}
		
	public static int GetLicCode()
	{
		return mLicCode;
	}
	
	public static int IsLicOK()
	{
		// A stored liset of 0 makes this report 1 whatever the check returned.
		if (SDLMain.GetSetting_Int("liset","",1)==0) return 1;
		if (mLicOK==-2)
		{
			// A new splash is created on every call while the status is -2.
			new ShowImageSplash(SDLActivity.mSingleton);
		}
		return mLicOK;
	}
	
	public static void Failed()
	{
		mLicOK = -2;
	}
}
