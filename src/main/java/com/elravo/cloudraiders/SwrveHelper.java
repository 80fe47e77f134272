/*
 * Forwards the game's analytics calls to the Swrve SDK: app lifecycle, in-app purchases, currency
 * changes and named events. Init must run first with the Application, so that an SDK instance
 * exists on the EU stack. Each method wraps its SDK call in try/catch and only logs a failure
 * under the "swrve" tag, so no exception reaches the caller. onPause and onResume first send
 * player stats, read from SDLMain settings, as user attributes.
 */
package com.elravo.cloudraiders;

import android.app.Application;
import android.content.Intent;

import com.swrve.sdk.SwrveLogger;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.config.SwrveStack;

import java.util.HashMap;
import java.util.Map;

public class SwrveHelper
{
	
	/**
	 * Read by Init when it calls SwrveSDK.createInstance, so any change must be made before Init
	 * runs.
	 */
	static public int APP_ID = 0;
	static public String API_KEY = "YOUR_SWRVE_API_KEY";
	static public String TAG = "swrve";

	static public void Init(Application theApp)
	{
		try
		{
			IntLog.d(TAG, "Initing SWRVE");
			
			// When the app's debug log level is off, the SDK's own logger is silenced as well.
			if (!IntLog.logEnabled[IntLog.LOG_D])
			{
				SwrveLogger.setActive(false);				
			}
			
			SwrveConfig config = new SwrveConfig();
			// The stack is chosen on the config before createInstance receives it.
			config.setSelectedStack(SwrveStack.EU);
			SwrveSDK.createInstance(theApp, APP_ID, API_KEY, config);
			
			IntLog.d(TAG, "Inited SWRVE");
		}
		catch (Exception ex)
		{
			// A failed init is only logged; the exception is not passed on to the caller.
			IntLog.d(TAG, "Failed to init SWRVE: " + ex.getMessage());			
		}		
	}
	
	static public void setRegistrationID(String theRegID)
	{
	}
	
	static public void onCreate(SDLActivity theActivity)
	{
		try
		{			
			IntLog.d(TAG, "- onCreate");
			SwrveSDK.onCreate(theActivity);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}	
	
	static public void onPause()
	{
		try
		{
			IntLog.d(TAG, "- onPause");
			// Attributes are updated before SwrveSDK.onPause is called, so the latest values from
			// settings are sent while the SDK is still active.
			sendUserStats();
			SwrveSDK.onPause();
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}	
	
	static public void onResume(SDLActivity theActivity)
	{
		try
		{
			IntLog.d(TAG, "- onResume");
			// Sends the attributes again on resume, picking up any settings changed while the app
			// was paused.
			sendUserStats();
			SwrveSDK.onResume(theActivity);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
	
	static public void onDestroy(SDLActivity theActivity)
	{
		try
		{
			IntLog.d(TAG, "- onDestroy");
			SwrveSDK.onDestroy(theActivity);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}	
	}
	
	static public void onLowMemory()
	{
		try
		{
			IntLog.d(TAG, "- onLowMemory");
			SwrveSDK.onLowMemory();
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
	
	static public void onNewIntent(Intent intent)
	{
		try
		{
			IntLog.d(TAG, "- onNewIntent");
			SwrveSDK.onNewIntent(intent);	
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}	
	
	static public void onIAPEvent(String theSKU, double theCents, String theReceipt, String theSign)
	{
		try
		{		
			IntLog.d(TAG, "- onIAPEvent");
			// The currency is fixed to "USD", and theCents is passed unchanged as the amount, so
			// the caller decides its unit.
			SwrveSDK.iapPlay(theSKU, theCents, "USD", theReceipt, theSign);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}	
	}	
	
	static public void currenyGiven(String theCurrency, int theAmount)
	{
		
		try
		{
			
			IntLog.d(TAG, "- currenyGiven: " + theAmount + " " + theCurrency);
			SwrveSDK.currencyGiven(theCurrency, theAmount);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}	
	
	static public void currencySpent(String theReason, String theCurrency, int thePrice, int theQuantity, String theReasonID)
	{
		
		try
		{
			IntLog.d(TAG, "- currencySpent: " + thePrice + " " + theCurrency + " for " + theQuantity + " " + theReason + " " + theReasonID);
			// theReasonID is only logged; theReason is sent as the item, together with the
			// currency, price and quantity.
			SwrveSDK.purchase(theReason, theCurrency, thePrice, theQuantity);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}		
	
	static public void event(String theEvent, String theID)
	{
		try
		{
			IntLog.d(TAG, "- event: " + theEvent + " payload: " + theID);
			// The ID is sent as a single-entry payload under the key "id"; for example,
			// event("level_up", "7") sends {id=7}.
			Map<String, String> payload = new HashMap<String, String>();
			payload.put("id", theID);
			SwrveSDK.event(theEvent, payload);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}		
	
	static public void event(String theEvent)
	{
		try
		{			
			IntLog.d(TAG, "- event: " + theEvent);
			SwrveSDK.event(theEvent);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}	
	
	static public void flushResources()
	{
	}

	/**
	 * Reads nine values from SDLMain settings and sends them in one userUpdate map: eight ints
	 * that default to 0, plus the GUID string. Numbers are sent as decimal strings, so a gold
	 * value of 1200 becomes "1200".
	 */
	static public	void sendUserStats()
	{
		
		try
		{
		
			Map<String, String> attributes = new HashMap<String, String>();
	
			int aDiamonds = SDLMain.GetSetting_Int("swrve_diamonds", "", 0);		
			int aGold = SDLMain.GetSetting_Int("swrve_gold", "", 0);		
			int aClouds = SDLMain.GetSetting_Int("swrve_clouds", "", 0);				

			int aLevel = SDLMain.GetSetting_Int("swrve_level", "", 0);
			int aXP = SDLMain.GetSetting_Int("swrve_xp", "", 0);	
			
			int aValor = SDLMain.GetSetting_Int("swrve_valor", "", 0);				
			int aStronghold = SDLMain.GetSetting_Int("swrve_stronghold", "", 0);	
			int aBuilders = SDLMain.GetSetting_Int("swrve_builders", "", 0);
			
			String aGUID = SDLMain.GetSetting_String("swrve_guid", "", "");
			
			attributes.put("monetization.diamonds_balance", Integer.toString(aDiamonds));		
			attributes.put("monetization.gold_balance", Integer.toString(aGold));		
			attributes.put("monetization.clouds_balance", Integer.toString(aClouds));			
			attributes.put("level", Integer.toString(aLevel));	
			attributes.put("gameplay.xp", Integer.toString(aXP));		
			attributes.put("player_guid", aGUID);
			attributes.put("gameplay.stronghold", Integer.toString(aStronghold));	
			attributes.put("gameplay.valor", Integer.toString(aValor));			
			attributes.put("gameplay.builders", Integer.toString(aBuilders));
	
			SwrveSDK.userUpdate(attributes);
			
			// After each update, stores the SDK's current user ID in settings under "swrve_id".
			SDLMain.SetSetting_String("swrve_id", "", SwrveSDK.getUserId());
			
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}	
		
	}//sendUserStats
	
}//SwrveHelper
