/*
 * Holds the last player stats pushed from the game and maps notification type codes to icon
 * resource names. The home-widget hooks InitHome, PushLists and Synchronize have empty bodies, so
 * ShowPush has no visible effect here. HasHomeWidgets checks for one system feature.
 */
package com.elravo.cloudraiders;

import android.content.Context;

public class Amazon_GC{

	/**
	 * Stays false until PushStats is first called, which marks the four values as set.
	 */
	protected static boolean mIsStatsSet = false;
	protected static int mValor = 0;
	protected static int mGold = 0;
	protected static int mCloud = 0;
	protected static int mCrystals = 0;
	
	public static void InitHome(){
	}
	
	/**
	 * Any exception from the package manager is treated as having no widgets.
	 */
	public static boolean HasHomeWidgets(Context theContext){
		try {
			if (theContext.getPackageManager().hasSystemFeature("com.amazon.software.home")) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static void PushLists(Context theContext, String theNotifText, String theNotifIcon){
	}
	

	/**
	 * Types 0 to 6 each pick one icon name, and any other type passes an empty name. For example,
	 * type 3 gives "home_notify_shield_expired".
	 */
	public static void ShowPush(Context theContext, String theText, int theType){
		String aIcon = "";
        if(theType==0) aIcon="home_notify_all_troops_ready";
        if(theType==1) aIcon="home_notify_building_finished";
        if(theType==2) aIcon="home_notify_updade_finished";
        if(theType==3) aIcon="home_notify_shield_expired";
        if(theType==4) aIcon="home_notify_full_money";
        if(theType==5) aIcon="home_notify_full_clouds";
        if(theType==6) aIcon="home_notify_escaping";

		PushLists(theContext, theText, aIcon);
	}
	
	public static void PushStats(int theValor, int theGold, int theCloud, int theCrystals){
		mIsStatsSet = true;
		mValor = theValor;
		mGold = theGold;
		mCloud = theCloud;
		mCrystals = theCrystals;
	}
	
	public static void Synchronize(){
	}
}
