/*
 * Supplies the service with game values: a fixed debug flag, GCM switched on, consumer key, secret
 * and host from ReferralHelper, the installed version name and the player level.
 */
package com.elravo.cloudraiders;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elravo.fzmobile.service.GameValuesProviderBase;

import java.net.URI;

public class FunValuesProvider extends GameValuesProviderBase 
{
	/**
	 * Written by FunHelper.SetLevel; 0 means not yet known.
	 */
	public int mLevel = 0;

    @Override
    public boolean isDebugMode() 
    {
            return false;
    }

    @Override
    public String getGameVersion() 
    {
    	if ((SDLActivity.mSingleton!=null)&&(SDLActivity.mSingleton.getPackageManager() != null)) 
    	{
    		try 
    		{
    			PackageInfo packageInfo = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0);
    			return packageInfo.versionName;
    		} catch (PackageManager.NameNotFoundException e) {} catch (Exception e) {}
    	}
        
        // Used when the activity is missing or the package lookup throws.
        return "4.777";
    }

    @Override
    public boolean isGcmEnabled() {
            return true;
    }

    @Override
    public String getCustomGcmSenderID() 
    {
    	return null;
    }

    @Override
    public String getConsumerKey() 
    {
    	return ReferralHelper.mRef_FunKey;
    }

    @Override
    public String getConsumerSecret() 
    {
    	return ReferralHelper.mRef_FunSecret;
    }

    @Override
    public URI getHost() 
    {
            return URI.create(ReferralHelper.mRef_FunServer);
    }

    @Override
    public String getPlayerLevel() 
    {
    	// Loads the stored level lazily; if it is still 0, the next call reads it again.
    	if (mLevel==0)
    	{
			try 
			{
				mLevel = SDLMain.GetSetting_Int("MC_level","MyCountry_level", 0);
			}
			catch (Exception e){}
    	}
    	IntLog.d("REF","Player level: "+mLevel);
    	// Returned as text, so level 12 gives "12".
    	return ""+mLevel;
    }	
}
