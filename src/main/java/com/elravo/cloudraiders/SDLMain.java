/*
 * Bridges a native game engine and the Android activity: run() performs startup on its own thread,
 * the many static methods are called from native code to reach platform services, and the native
 * methods carry events back. Startup polls until VideoEnded sets mVideoEnded, asks the UI thread
 * to build the surface and a pool of hidden edit boxes, polls again for mSurfaceCreated, and then
 * hands control to SDLActivity.nativeInit. The jni_Text_* methods lend those edit boxes out by ID,
 * keep per-box state in NativeText records and post each view change to the UI thread, while
 * focus, text and backspace events flow back through the mcOnText* calls only while mainInit is
 * true. loadFile picks a resource source in a fixed order (downloaded update, expansion pack,
 * system font file, asset) and delivers the bytes through fetchFile. Most other methods are thin
 * wrappers around SharedPreferences, device queries and helper classes held by SDLActivity.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.fzmobile.gcm.PushRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Instances serve as the Runnable for the startup thread; ManagedEditText is an inner class and
 * needs the enclosing instance that run() supplies when it builds the edit box pool.
 */
class SDLMain implements Runnable {	
	
	@Override
	public void run() {
		

		// When billing is unsupported, native code is told at once through mcNativeBiling with
		// priority 1 and zero amounts, the same call payForItem makes when a purchase request is
		// refused.
		if (!SDLActivity.mNewBilling.IsBillingSupported()) {
			mcNativeBiling(1, 0, 0, 0, 0);
		}

		IntLog.d("MC_dev", Environment.getExternalStorageDirectory().getAbsolutePath());
		IntLog.d("MC_dev", "_init 1");

		registerEnv();
		
		IntLog.d("STM_dev", "Creating dump directory");
		
		try {
			// Creates files/dumps in internal storage; mkdir returns false without throwing when
			// the folder already exists, so only unexpected failures reach the catch.
			String dirInt = SDLActivity.mSingleton.getFilesDir().getAbsolutePath() + "/dumps";
			File folderInt = new File(dirInt);
			folderInt.mkdir();
		} catch (Exception e) {
			IntLog.d("STM_dev", "Exception on dump directory creation");
		}
		// mainInit opens the gate for the edit-box callbacks (focus, text change, editor action,
		// backspace) to reach native code; it is cleared once nativeInit returns, so UI events
		// after the engine ends are dropped.
		mainInit = true;
		IntLog.d("MC_dev", "1");
		// GrabLanguage sends the density flag and the language choice to native code before the
		// engine starts.
		GrabLanguage();
		CrashStats.GameBeforeInit();
		QueitUpdate.FlushFilesFromLastUpdate();
	    // The locale's grouping separator goes to native code as its char code, for example ','
	    // (44) for US English.
	    DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
		mcSetThousandsDelimeter(dfs.getGroupingSeparator());
		IntLog.d("MC_dev", "SDLMain.run() C++ mcSetThousandsDelimeter called");
		// An intent that arrived before startup reached this point is replayed once and then
		// cleared, so it is not delivered twice.
		if (SDLActivity.delayedIntent != null) {
			IntLog.d("MC_dev", "SDLMain.run() handling delayed intent " + SDLActivity.delayedIntent);
			mcNewIntent(SDLActivity.delayedIntent);
			SDLActivity.delayedIntent = null;
		}

		ConnectivityManager cm = (ConnectivityManager) SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			try{
				// Connected here means getActiveNetworkInfo returned non-null, the same test
				// jni_checkInternet uses.
				mcOnConnectionChanged(cm.getActiveNetworkInfo() == null ? false : true);
			} catch(SecurityException e) {
				IntLog.e("STM_dev", "SDLMain.run() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
			}
		}

		// Milliseconds divided by 10, so the logged value counts hundredths of a second since the
		// epoch; it is used only for the log line.
		long ts = new Date().getTime() / 10;
		IntLog.d("MC_dev", "--- Ended loading: " + ts);

		// Native code receives the same AssetManager that loadFile later opens assets through.
		RegisterAssetManager(SDLActivity.manager);

		// Wait for the intro video to finish before building the UI
		while (!mVideoEnded) {

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		
		// Both lists are created here on the startup thread and filled on the UI thread, and they
		// stay index-aligned: editBoxFree.get(i) says whether editBoxes.get(i) can be lent. A
		// jni_Text_Create that runs before the UI runnable finishes finds a short or empty pool.
		editBoxFree = new ArrayList<Boolean>();
		editBoxes = new ArrayList<EditText>();
		// runOnUiThread returns at once; it is the mSurfaceCreated wait further down that holds
		// nativeInit back until the UI work has had its turn.
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				try {
					SDLActivity.mSurface = new SDLSurface(SDLActivity.mSingleton.getApplication());
					SDLActivity.mSingleton.setContentView(SDLActivity.mSurface);
					SDLActivity.mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);

					SDLActivity.mSingleton.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
					// A fixed pool of hidden edit boxes, handed out by jni_Text_Create
					for (int i = 0; i < MAX_EDIT_BOXES; i++) {
						// Each box sits alone in its own full-window RelativeLayout, so
						// jni_Text_SetPosition can place it with setX/setY or, on older systems,
						// with layout margins.
						RelativeLayout editBoxLayout = new RelativeLayout(SDLActivity.mSingleton);
						EditText editBox = new ManagedEditText(SDLActivity.mSingleton);
						editBox.setText("");
						editBox.setInputType(InputType.TYPE_CLASS_TEXT);
						editBox.setSingleLine();
						editBox.setGravity(Gravity.CENTER);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							editBox.setBackground(null);
						} else {
							editBox.setBackgroundColor(0x00000000);
						}
						editBox.setPadding(2, 2, 2, 2);
						// No extract UI stops the keyboard from replacing the game view with a
						// full-screen editor in landscape; the Done action ends input through the
						// editor action listener below.
						editBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
						// Boxes start hidden; jni_Text_Create shows one when it is lent out.
						editBox.setVisibility(View.INVISIBLE);
						// setParams hands the box's 1-based ID (i + 1) to the anonymous listener,
						// which cannot take constructor arguments; every runnable in the
						// jni_Text_* methods uses the same pattern.
						editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							private int ID;
							public void onFocusChange(View v, boolean hasFocus) {
								if (mainInit) {
									// Focus events carry the same 1-based ID that jni_Text_Create
									// returns, so native code can match them to its text fields.
									mcOnTextFocus(ID, hasFocus ? 1 : 0);
								}
							}
							
							public View.OnFocusChangeListener setParams(int ID) {
								this.ID = ID;
								return this;
							}
						}.setParams(i + 1));

						editBox.addTextChangedListener(new TextWatcher() {
							private int ID;
							
							public void onTextChanged(CharSequence s, int start, int before, int count) { 
								if (mainInit) {
									// Every change sends the box's whole current text, not only
									// the changed span.
									mcOnTextChange(ID, s.toString());
								}
							}

							public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

							public void afterTextChanged(Editable s) { }

							public TextWatcher setParams(int ID) {
								this.ID = ID;
								return this;
							}
						}.setParams(i + 1));

						editBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							private EditText text;

							public boolean onEditorAction(TextView view, int actionId, KeyEvent event) { 
								// Done, or the unspecified action (value 0), hides the keyboard,
								// sends the final text without a box ID and drops focus, which
								// fires the focus listener with 0. True is returned for every
								// action, so the default handling never runs.
								if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
									InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
									if (mainInit) {
										mcOnTextInput(text.getText().toString());
									}
									text.clearFocus();
								}
								
								return true;
							}

							public TextView.OnEditorActionListener setParams(EditText text) {
								this.text = text;
								return this;
							}
						}.setParams(editBox));

						editBoxLayout.addView(editBox);
						SDLActivity.mSingleton.addContentView(editBoxLayout, new WindowManager.LayoutParams(
								WindowManager.LayoutParams.FILL_PARENT,
								WindowManager.LayoutParams.FILL_PARENT));

						
						// The free flag and the box are appended together, which keeps the two
						// lists index-aligned.
						editBoxFree.add(true);
						editBoxes.add(editBox);
					}
				} catch (Exception e) {
				}
			}
		});

		// Busy-waits in 10 ms steps until another thread sets mSurfaceCreated; the engine is
		// started only after that.
		while (!mSurfaceCreated) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		
		// nativeInit runs the engine on this thread and returns when it ends, as the log line
		// below records; then the callback gate is closed and the activity is finished.
		SDLActivity.nativeInit();
		mainInit = false;
		
		IntLog.d("MC_dev", "SDLMain.run() C++ thread terminated, calling exit()");
		SDLActivity.mSingleton.finish();
	}
	
	public static boolean OfferwallMoneyEnabled()
	{
		// Each of these four switches reads an int from the MyCountry_flags preferences and is on
		// only when the stored value is exactly 1; a missing key reads as 0, so off.
		return 1 == SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0).getInt("offerwall_enable", 0);
	}
	
	public static boolean MoreGamesEnabled()
	{
		return 1 == SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0).getInt("more_games", 0);
	}
	
	public static boolean LevelPaymentEnabled()
	{
		return 1 == SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0).getInt("level_pay", 0);
	}
	
	public static boolean BlockSaveSendEnabled()
	{
		return 1 == SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0).getInt("block_save_send", 0);
	}	
	
	public static void jni_GetCallStack()
	{
		// A new Exception is built only to capture the current Java stack; it is never thrown.
		String stack = android.util.Log.getStackTraceString(new Exception());
		IntLog.d("MC_dev", "GetCallStack!!!: " + stack);
	}
	
	public static void SetVisitingName(String theName)
	{
		mcSetVisitingName(theName);
	}
	
	public static void jni_VideoLoad(String theAdUnit, String theEmpty, int theSessionID)
	{
		VideoAds.VideoLoad(SDLActivity.mSingleton, theAdUnit, theSessionID);
	}
	
	public static void jni_VideoShow(String theAdUnit, String theEmpty, int theSessionID)
	{
		VideoAds.VideoShow(SDLActivity.mSingleton, theAdUnit, theSessionID);
	}
	
	public static void jni_ICSetPushEnabled(final int notifEnabled, final int pushesEnabled)
	{
		// Runs on the UI thread and is silently skipped until gameLoaded has created funHelper.
		SDLActivity.mSingleton.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (SDLActivity.mSingleton.funHelper != null)
					SDLActivity.mSingleton.funHelper.SetPushNotif(notifEnabled, pushesEnabled);
			}
		});
	}

	public static void mcUpdateFriendStatus(long guid, int status)
	{
		// Unpacks the two 16-bit halves setLastGUID packs. For example, 0x00561234 gives low 0x1234
		// and high 0x56.
		mcSetFriendStatus((int)(guid & 0xffff), (int)(guid >> 16 & 0xffff), status);
	}
	
	public static void jni_SetCurrentSocnet(String socnetName)
	{
		ReferralHelper.SetCurrentSocnet(socnetName);
	}

	public static void jni_TimerData(int theTicks)
	{
		ReferralHelper.ReportLoadingTime(theTicks);
	}
	
	public static void jni_ReportScreen(String theScreen)
	{
		ReferralHelper.ReportScreen(theScreen);
	}

	
	public static void jni_GetGoogleToken()
	{
		PlayServiceHelper.GetActiveProfileToken();
	}
	
	public static String jni_GetFBToken()
	{
		return SDLActivity.mSingleton.mFB.GetToken();
	}
	
	public static int jni_GetFBTokenExpiration()
	{
		return SDLActivity.mSingleton.mFB.GetTokenExpires();
	}

	/**
	 * Sums the hashCode of every signing certificate, letting int overflow wrap; an exception
	 * yields 0, and so does an empty signature array.
	 */
	public static int jni_GetSignature()
	{
		int aRes = 0;
		try
		{
			Signature[] sigs = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
	
			for (Signature sSignature : sigs)
			{
				aRes += sSignature.hashCode();
			}
			IntLog.d("MCdev", "My signature: " + aRes);
			return aRes;
		}
		catch (Exception e)
		{
			
		}
			
		return 0;
	}
	
	public static String jni_GetInstallPackage()
	{
		try
		{
			// The literal package name is used rather than getPackageName(); a null installer
			// (none recorded) yields "none", and an exception yields "unknown".
			String installerPackageName = SDLActivity.mSingleton.getPackageManager().getInstallerPackageName("com.elravo.cloudraiders");
			if(installerPackageName == null)
				return "none";
			else
				return installerPackageName;
		}
		catch (Exception e)
		{
			
		}
		return "unknown";
	}
	
	public static int jni_GetLicCode()
	{
		return InnoLicenseChecker.GetLicCode();
	}
	
	public static int jni_IsLicOK()
	{
		return InnoLicenseChecker.IsLicOK();
	}
	
	public static void TwitterClosed()
	{
		IntLog.d("MC_dev", "TwitterClosed");
		mcClosedPost();
	}
	
	public static void FacebookClosed()
	{
		IntLog.d("MC_dev", "FacebookClosed");
		mcClosedPost();
	}
	
	/**
	 * Exact, case-sensitive match; GrabLanguage passes entries split from dis_lang2, and split
	 * never produces null entries.
	 */
	public static boolean Contains(String[] theStr, String theVal)
	{
		for (int i = 0; i < theStr.length; i++)
		{
			if (theStr[i].equals(theVal))
				return true;
		}
		return false;
	}
	
	public static TimeZone getTimeZone()
	{
		try
		{
			// Builds a Calendar for the locale in the user's system configuration and returns that
			// calendar's time zone; any failure falls back to the JVM default zone.
			Configuration userConfig = new Configuration();
			Settings.System.getConfiguration(SDLActivity.mSingleton.getContentResolver(), userConfig);
			Calendar cal = Calendar.getInstance(userConfig.locale);
			return cal.getTimeZone();
		}
		catch (Exception e)
		{
			return TimeZone.getDefault();
		}
	}
	
	public static void Posted(int network, int theReason)
	{
		ReferralHelper.OnSocnetPosted(network, theReason);
	}
	
	public static void GrabLanguage()
	{
		IntLog.d("MC_dev", "Grabbing current language");
		// Chinese is split by country. TW gives "zh-Hant" and every other country gives "zh-Hans".
		String lang = Locale.getDefault().getLanguage();
		IntLog.d("MC_dev", "Got locale: " + lang);
		// getLanguage carries no underscore, so the split normally returns it unchanged and only
		// the part before the first one is kept if one appears.
		String l = lang.split("\\_")[0];
		if (l.equals("zh"))
			l = "zh-" + (Locale.getDefault().getCountry().equals("TW") ? "Hant" : "Hans");
		IntLog.d("MC_dev", "GrabLanguage getlanguage " + l);
		
		DisplayMetrics metrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		IntLog.d("MC_dev", "DPI: " + metrics.densityDpi + ", Density: " + metrics.density);
		// Either test is enough: a 320 dpi screen or a reported density of 2.0 sets native flag
		// 1000 to 1, while a 240 dpi screen with density 1.5 sets nothing.
		if (metrics.densityDpi >= 280 || metrics.density >= 2.0f)
		{
			mcSetFlags(1000, 1);
			SDLActivity.isXHighDPI = true;
		}
		
		// selected_language is read here, before the branches below may write or remove it, so
		// mcSetLanguage at the end sees the value from the start of this call. On a first launch
		// in Russian with ru not disabled, the key is absent, 1 is stored and (0, 0) is sent; the
		// next launch reads 1 and sends (1, 1).
		SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0);
		boolean selectedLanguageExists = prefs.contains("selected_language");
		int selectedLanguage = 0;
		if (selectedLanguageExists)
			selectedLanguage = prefs.getInt("selected_language", 0);
		
		// dis_lang2 lists language codes separated by '~'; an empty value splits into one empty
		// string, which matches no code.
		String aDisLang = prefs.getString("dis_lang2", "");
		IntLog.d("MC_dev", "dis_lang2: " + aDisLang);
		String[] aDisabled = aDisLang.split("~");
		IntLog.d("MC_dev", "length: " + aDisabled.length);
		for (int i = 0; i < aDisabled.length; i++)
			IntLog.d("MC_dev", "disabled lang: " + aDisabled[i]);
		
		// Each matched language announces its number to native code unless dis_lang2 lists it, and
		// a listed one removes any stored selection. Only Russian also stores its number as the
		// selection. Numbers: ru 1, de 2, lv 3, es 4, it 5, fr 6, ko 7, ja 8, tr 9, pt 10, zh-Hans
		// 15, zh-Hant 16.
		if (l.equalsIgnoreCase("ru"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(1);
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("selected_language", 1);
					editor.commit();
				}
				catch (Exception e) {}
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("de"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(2);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("lv"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(3);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("es"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(4);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("it"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(5);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("fr"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(6);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("ko"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(7);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("ja"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(8);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("tr"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(9);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("pt"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(10);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		// l already holds the zh-Hant or zh-Hans form built above, so plain "zh" never reaches
		// these two branches.
		if (l.equalsIgnoreCase("zh-Hant"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(16);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		if (l.equalsIgnoreCase("zh-Hans"))
		{
			if (!Contains(aDisabled, l))
			{
				mcSetAvailableLanguage(15);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception e) {}
			}
		}
		IntLog.d("MC_dev", "setting language " + selectedLanguage + " and exists: " + selectedLanguageExists);
		// useCustom is 1 only when a selection was stored before this call began.
		mcSetLanguage(selectedLanguage, selectedLanguageExists ? 1 : 0);
	}
	
	public static void jni_mkdir(String path)
	{
		// path is relative to internal files; mkdirs creates missing parents and returns false
		// when the directory already exists, and that case is logged as a failure too.
		File myDir = SDLActivity.mSingleton.getFilesDir();
		File documentsFolder = new File(myDir, path);
		boolean aCreated = documentsFolder.mkdirs();
		if (aCreated)
			IntLog.d("MC_dev", "jni_mkdir created dir: " + path);
		else
			IntLog.d("MC_dev", "jni_mkdir failed to create dir: " + path);
	}
	
	public static String jni_getDisp(String theSKU)
	{
		return SDLActivity.mNewBilling.GetDispl(theSKU);
	}
	
	public static void jni_registerSKU(String theSKU)
	{
		SDLActivity.mNewBilling.RegisterSKU(theSKU);
	}
	
	public static void jni_querySKU()
	{
		SDLActivity.mNewBilling.QuerySKU();
	}	
	
	/**
	 * The value is looked up as the name of an installed package; NameNotFoundException or any
	 * other exception gives 0.
	 */
	public static int jni_SchemeExists(String scheme)
	{
		try
		{
			IntLog.d("SCHEMES", "Checking scheme: " + scheme);
			SDLActivity.mSingleton.getPackageManager().getPackageInfo(scheme, 0);
			IntLog.d("SCHEMES", "Found scheme: " + scheme);
			return 1;
		}
		catch(Exception e)
		{
			IntLog.d("SCHEMES", "No scheme: " + scheme);
			return 0;
		}
	}

	public static void jni_getCustomFBID()
	{
		SDLActivity.mSingleton.mFB.RequestUserID();
	}
	
	public static void jni_LogCBSpent(String desc, int value, int cost)
	{
	}
	
	public static void jni_ShowConnectionErrorRetry()
	{
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_CONNECTION_PROBLEM, "");
	}

	public static void jni_ShowConnectionErrorRestart()
	{
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_CONNECTION_PROBLEM_RESTART, "");
	}
	
	/**
	 * Empty parts get English defaults, then the three are joined with '|' for the activity
	 * command; for example ("", "Lost", "") becomes "Error|Lost|Reload".
	 */
	public static void jni_ShowErrorRestart(String title, String message, String buttonText)
	{
		if (title.length() == 0) title = "Error";
		if (message.length() == 0) message = "Unexpected error occured";
		if (buttonText.length() == 0) buttonText = "Reload";
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_ERROR_RESTART, title + "|" + message + "|" + buttonText);
	}
	
	/**
	 * Same scheme with four parts and the URL first; only the title, message and button text get
	 * defaults.
	 */
	public static void jni_ShowUpdateWindow(String url, String title, String message, String buttonText)
	{
		if (title.length() == 0) title = "Update is avalable";
		if (message.length() == 0) message = "Please update game to continue";
		if (buttonText.length() == 0) buttonText = "Update";
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_UPDATE_WIN, url + "|" + title + "|" + message + "|" + buttonText);		
	}
	
	public static void jni_LoginToTwitter(int theShowUI)
	{
		TwitFabric.Login(SDLActivity.mSingleton, null);
	}
	
	public static void jni_LogoutFromTwitter()
	{
		TwitFabric.Logout();
	}

	public static void jni_LogoutFromFB(int theClearToken)
	{
		SDLActivity.mSingleton.mFB.Logout(theClearToken);
	}
	
	public static void jni_LoginToFB(int theShowUI)
	{
		IntLog.d("MC_dev", "jni_LoginToFB: FB authorize and login: " + theShowUI);
		// Only the value 1 asks for the login UI; any other int counts as false.
		SDLActivity.mSingleton.mFB.Login(theShowUI == 1);
	}
	
	public static void jni_FBMakeDialog(String theRequest, String theParams, int theRequestID)
	{
		// theParams is turned into a Bundle by SDLActivity.GetBundleFromURL; request names other
		// than the two below are ignored and nothing is called back.
		Bundle aParams = SDLActivity.GetBundleFromURL(theParams);
		if (theRequest.equals("MakeDialogFeed"))
		{
			SDLActivity.mSingleton.mFB.ShowFeedDialog(aParams, theRequestID);
		}
		else
			if (theRequest.equals("MakeDialog"))
			{
				SDLActivity.mSingleton.mFB.ShowRequestDialog(aParams, theRequestID);
			}
			
	}
	
	public static void jni_FBReauthWithPermission(String thePermission)
	{
		SDLActivity.mSingleton.mFB.ReauthWithPermission(thePermission);
	}
	
	public static void jni_TWTweet(String text, String targetID, String mediaIDs, int requestID)
	{
		IntLog.d("twit", "jni_TWTweet");
		TwitFabric.Tweet(text, targetID, mediaIDs, requestID);
	}
	
	public static void jni_TWReplyTo(String text, String targetID, int requestID)
	{
		IntLog.d("twit", "jni_TWReplyTo");
		// A reply goes out as a tweet carrying the target ID and no media IDs.
		TwitFabric.Tweet(text, targetID, "", requestID);
	}
	
	public static void jni_TWFavorite(String tweetID, int requestID)
	{
		IntLog.d("twit", "jni_TWFavorite");
		TwitFabric.Favorite(tweetID, requestID);
	}
	
	public static void jni_TWUnFavorite(String tweetID, int requestID)
	{
		IntLog.d("twit", "jni_TWUnFavorite");
		TwitFabric.UnFavorite(tweetID, requestID);
	}
	
	public static void jni_TWRetweet(String tweetID, int requestID)
	{
		IntLog.d("twit", "jni_TWRetweet");
		TwitFabric.Retweet(tweetID, requestID);
	}
	
	public static void jni_TWSearch(String query, int requestID)
	{
		IntLog.d("twit", "jni_TWSearch");
		TwitFabric.Search(query, requestID);
	}
		
	public static void jni_TWGetFavorites(int requestID)
	{
		IntLog.d("twit", "jni_TWGetFavorites");
		TwitFabric.GetFavorites(requestID);
	}
	
	public static void jni_TWGetUserTimeline(int requestID)
	{
		IntLog.d("twit", "jni_TWGetUserTimeline");
		TwitFabric.GetUserTimeline(requestID);
	}
	
	public static void jni_TWFollow(String name, String follow, int requestID)
	{
		IntLog.d("twit", "jni_TWFollow with name: " + name + ", follow: " + follow);
		TwitFabric.Follow(name, follow, requestID);
	}
	
	public static void jni_TWUnFollow(String name, int requestID)
	{
		IntLog.d("twit", "jni_TWUnFollow with name: " + name);
		TwitFabric.UnFollow(name, requestID);
	}
	
	public static void jni_TWGetMentionTimeline(int requestID)
	{
		IntLog.d("twit", "jni_TWGetMentionTimeline");
		TwitFabric.GetMentionsTimeline(requestID);
	}
	
	public static void jni_TWPostScreenshot(String status, String id, byte[] imageData, int length, int theRequestID)
	{
		IntLog.d("MC_dev", "jni_TWPostScreenshot called");
		IntLog.d("MC_dev", "status: " + status + ", id: " + id + ", len: " + length + ", requestid: " + theRequestID);
		TwitFabric.PostScreenshot(status, id, imageData, theRequestID);
	}
	
	public static void jni_ShowToSPP(String lang, String dummy, final int tab)
	{
		IntLog.d("MC_dev", "jni_ShowToSPP called");
		if (tab == 0)
		{
			// tab 0 picks the tos_ page and any other value the pp_ page, both bundled assets
			// named by language, for example tos_en.html for "en"; the command then asks the
			// activity to show the stored URL.
			SDLActivity.mToSPPUrl = "file:///android_asset/tos_" + lang + ".html";
		}
		else
		{
			SDLActivity.mToSPPUrl = "file:///android_asset/pp_" + lang + ".html";			
		}
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_SHOW_TOSPP, "");
	}
	
	public static void jni_FBMakeRequest(String theRequest, String theParams, String theMethod, int theRequestID)
	{
		IntLog.d("FB_inteface", "jni_FBMakeRequest: " + theRequest);
		Bundle aParams = SDLActivity.GetBundleFromURL(theParams);
		// me/photos uploads the bitmap last stored by savePicture instead of making a plain API
		// call, so savePicture must run first; any other request goes to MakeAPICall with
		// theMethod.
		if (theRequest.equals("me/photos"))
		{
			SDLActivity.mSingleton.mFB.PublishPhoto(mPicture, aParams, theRequestID);
		}
		else
		{
			SDLActivity.mSingleton.mFB.MakeAPICall(theRequest, aParams, theMethod, theRequestID);
		}
		
	}
	
	public static int jni_IsConnectedToFB()
	{
		if (SDLActivity.mSingleton.mFB.IsLoggedIn())
			return 1;
		
		return 0;
	}
	
	public static int jni_IsConnectedToTwitter()
	{
		if(TwitFabric.IsConnected() == 1)
			return 1;
		
		return 0;
	}
	
	public static native void fetchFile(byte[] data);
	
	public static void jni_SetLogLevel(String theValue)
	{
		IntLog.SetLogLevel(theValue);
	}
	
	public static void jni_OpenURL(String theURL)
	{
		// An empty URL is ignored; an exception from startActivity, such as no app able to handle
		// the URI, is logged and swallowed.
		if (!theURL.equals(""))
		{
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(theURL));
				SDLActivity.mSingleton.startActivity(i);
			}
			catch(Exception ex)
			{
				IntLog.d("MC_dev", "Exception on open: " + ex);
			}
		}
	}
	
	public static void jni_SetProcessPayments(boolean theValue)
	{
		SDLActivity.processPayments = theValue;
	}
	
	
	/**
	 * An empty name means MyCountry_flags here, unlike the GetSetting_* helpers, where empty means
	 * the activity's own preferences. Entries become key=value joined with '|', for example
	 * "a=1|b=x"; their order follows the map's iteration and is not fixed.
	 */
	public static String jni_getAllPrefsAsString(String prefsName)
	{
		String aSettings = "";
		SharedPreferences prefs;
		if (prefsName.length() == 0)
			prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0);
		else
			prefs = SDLActivity.mSingleton.getSharedPreferences(prefsName, 0);
		
		Map<String,?> aAll = prefs.getAll();
		for (Map.Entry<String,?> entry : aAll.entrySet())
		{
			if (!aSettings.equals(""))
				aSettings += "|";
			aSettings += entry.getKey() + "=" + entry.getValue().toString();
		}
		return aSettings;
	}
	
	public static String jni_getSharedPrefsString(String prefsName, String key)
	{
		SharedPreferences prefs;
		if (prefsName.length() == 0)
			prefs = SDLActivity.mSingleton.getPreferences(0);
		else
			prefs = SDLActivity.mSingleton.getSharedPreferences(prefsName, 0);
		return prefs.getString(key, "");
	}
	
	public static int jni_getXDPI()
	{
		try
		{
			DisplayMetrics outMetrics = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// Returned as fixed point with four decimals, so 320.5 dpi becomes 3205000; 0 means
			// the metrics could not be read. jni_getYDPI below uses the same scale.
			return (int)(outMetrics.xdpi * 10000);
		}
		catch (Exception ex) {;}
		return 0;
	}

	public static int jni_getYDPI()
	{
		try
		{
			DisplayMetrics outMetrics = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			return (int)(outMetrics.ydpi * 10000);
		}
		catch (Exception ex) {;}
		return 0;
	}
	
	public static int jni_getDensityDPI()
	{
		try
		{
			DisplayMetrics outMetrics = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			return outMetrics.densityDpi;
		}
		catch (Exception ex) {;}
		return 0;
	}

	public static int jni_getDensityPercent()
	{
		try
		{
			DisplayMetrics outMetrics = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// Density times 100, truncated: 1.5 gives 150 and 2.625 gives 262.
			return (int)(outMetrics.density * 100);
		}
		catch (Exception ex) {;}
		return 0;
	}
	
	public static String jni_getSID()
	{
		return Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String jni_getBundleName()
	{
		// A constant rather than a value read from the package manager.
		return "com.elravo.cloudraiders";
	}
	
	public static String jni_getBundleVersionCode()
	{
		String s = "";
		try
		{
			// An empty string comes back when the package lookup fails, and the same holds for the
			// version name below.
			s = Integer.toString(SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionCode);
		}
		catch (Exception e) { }
		return s;
	}
	
	public static String jni_getBundleVersion()
	{
		String s = "";
		try
		{
			s = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionName;
		}
		catch (Exception e) { }
		return s;
	}
	
	public static String jni_getIMEI()
	{
		String mcIMEI = "";
		try
		{
		TelephonyManager telephonyManager = (TelephonyManager)SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE);
		// Any exception, such as a missing permission, leaves the empty string; getDeviceId itself
		// may return null, which is returned as is.
		mcIMEI = telephonyManager.getDeviceId();
		}
		catch (Exception e)
		{
		e.printStackTrace();
		}
		return mcIMEI;
	}
	
	public static String jni_getMac()
	{
		String mcMACA = "";
		try {
			// Stays "" when no Wi-Fi info or no MAC is available, or when any exception occurs.
			WifiManager wifiManager = (WifiManager) SDLActivity.mSingleton.getSystemService(Context.WIFI_SERVICE);
			WifiInfo aInfo = wifiManager.getConnectionInfo();
			if (aInfo != null)
			{
				if (aInfo.getMacAddress() != null)
				{
					mcMACA = aInfo.getMacAddress();
				}
			}
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mcMACA;
	}

	public static String jni_getBoard()
	{
		return Build.BOARD;
	}
	
	public static String jni_getBrand()
	{
		return Build.BRAND;
	}

	public static String jni_getCPUAbi()
	{
		return Build.CPU_ABI;
	}
	
	public static String jni_getFingerPrint()
	{
		return Build.FINGERPRINT;
	}
	
	/**
	 * Reads the stored referrer string from Referrer_settings, while jni_getRef2 and
	 * jni_getReferral ask EventCall instead.
	 */
	public static String jni_getRef()
	{
		String refid = "";
		try
		{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("Referrer_settings", 0);
			refid = prefs.getString("referrer", "");
		}
		catch (Exception e) {}
		return refid;
	}
	
	public static String jni_getRef2()
	{
		String refid = "";
		try
		{
			refid = EventCall.GetRef();
		}
		catch (Exception e) {}
		return refid;
	}
	
	public static String jni_getMacHash()
	{
		String mcMACAh = "";
		String mcMACA = jni_getMac();
	    	
		try
		{
			if (mcMACA.length() > 0)
			{
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] aMACtemp = md.digest(mcMACA.getBytes());
				// Each byte becomes two lowercase hex digits: adding 256 forces a three-digit hex
				// string whose first digit is dropped, so 0x0A gives "10a" and then "0a". SHA-1
				// gives 20 bytes, hence 40 characters, or "" when no MAC was found.
				for (int i = 0; i < aMACtemp.length; i++) mcMACAh = mcMACAh + Integer.toString(256 + (aMACtemp[i] & 0xFF), 16).substring(1);   
			}
		}
		catch (Exception e) {}
		return mcMACAh;
	}
	
	public static String jni_getDeviceRegInfo()
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.getDeviceId();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DisplayMetrics outMetrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		float xDPI = outMetrics.xdpi;
		float yDPI = outMetrics.ydpi;
		// getWidth and getHeight give the display size in pixels; the result is a query string of
		// key=value pairs joined by '&', with the current time in milliseconds as
		// referral_timestamp.
		int width = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
		int height = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();
		Date date = new Date();
		return "BOARD=" + Build.BOARD + "&BRAND=" + Build.BRAND + "&CPU_ABI=" + Build.CPU_ABI
				+ "&DISPLAY=" + width + "x" + height + "&FINGERPRINT=" + Build.FINGERPRINT
				+ "&xdpi=" + xDPI + "&ydpi=" + yDPI + "&referral_id=" + EventCall.GetRef()
				+ "&referral_timestamp=" + date.getTime() + "&IMEI=zzz3";
	}
	
	public static String jni_getDeviceVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String jni_getDeviceName()
	{
		return Build.DEVICE;
	}
	
	public static String jni_getDeviceProduct()
	{
		return Build.PRODUCT;
	}
	
	public static String jni_getDeviceModel()
	{
		return Build.MODEL;
	}
	
	public static String jni_getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public static String jni_getCurrentLocaleInfo()
	{
		String aInfo = null;
		try
		{
			// For language zh with country TW the result is "zh-Hant_TW", for en and US it is
			// "en_US"; an exception after this line leaves the empty string.
			aInfo = "";
			String lang = Locale.getDefault().getLanguage();
			if (lang.equals("zh"))
				lang = "zh-" + (Locale.getDefault().getCountry().equals("TW") ? "Hant" : "Hans");
			lang = lang + "_" + Locale.getDefault().getCountry();
			IntLog.d("MC_Dev", "jni_getCurrentLocaleInfo getlanguage" + lang);
			aInfo = lang;
		}
		catch (Exception e) {}
		return aInfo;
	}
	
	public static String jni_getCurrentLocale()
	{
		try
		{
			IntLog.d("MC_dev", "Locale: getting locale");
			String lang = Locale.getDefault().getLanguage();
			IntLog.d("MC_dev", "Locale: got locale " + lang);
			// Same language rule as GrabLanguage, so this code matches the one native code
			// received at startup.
			String l = lang.split("\\_")[0];
			if (l.equals("zh"))
				l = "zh-" + (Locale.getDefault().getCountry().equals("TW") ? "Hant" : "Hans");
			IntLog.d("MC_Dev", "jni_getCurrentLocale getlanguage " + l);
			return l;
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static String jni_getCountry()
	{
		String country = "";
		try
		{
			IntLog.d("MC_Dev", "Got country code" + Locale.getDefault().getCountry());
			country = Locale.getDefault().getCountry();
		}
		catch (Exception e) {}
		return country;
	}
	
	public static String jni_getLanguageName()
	{
		try
		{
			String lang = Locale.getDefault().getLanguage();
			if (lang.equals("zh"))
				lang = "zh-" + (Locale.getDefault().getCountry().equals("TW") ? "Hant" : "Hans");
			IntLog.d("MC_Dev", "jni_getLanguageName getlanguage " + lang);
			return lang;
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static int jni_getTimeZoneOffset()
	{
		try
		{
			Date date = new Date();
			// Offset in seconds at the present moment, daylight saving included: UTC+3 gives 10800
			// and UTC-5 gives -18000.
			return getTimeZone().getOffset(date.getTime()) / 1000;
		}
		catch (Exception e) {}
		return 0;
	}
	
	public static String jni_getReferral()
	{
		String refid = "";
		try
		{
			refid = EventCall.GetRef();
		}
		catch (Exception e) {}
		return refid;
	}
	
	public static String jni_GetGoogleID()
	{
		return AccountHelper.GetPrefferedGoogleAccountID(true);
	}
	
	public static String jni_getEmails()
	{
		String emails = "";
		try
		{
			emails = AccountHelper.GetEmails();
		}
		catch (Exception e) {}
		return emails;
	}
	
	public static String jni_getPushID()
	{
		try
		{
			// Any exception is logged and gives an empty string.
			String aPID = PushRegistrar.getRegistrationId(SDLActivity.mSingleton);
			IntLog.d("REF", "Got APID: " + aPID);
			return aPID;
		}
		catch (Exception e)
		{
			IntLog.d("REF", "Failed to get apid");
			return "";
		}
	}
	
	/**
	 * Linear search by ID; returns null before the first jni_Text_Create and for IDs already
	 * destroyed, and each jni_Text_* setter then does nothing.
	 */
	private static NativeText findNativeText(int id)
	{
		if (nativeTexts == null)
			return null;
		for (int i = 0; i < nativeTexts.size(); i++)
		{
			if (nativeTexts.get(i).ID == id)
				return nativeTexts.get(i);
		}
		return null;
	}
	
	/**
	 * Lends out the first free edit box, and the returned ID is its pool index plus 1. The slot is
	 * marked taken right here on the calling thread, so the next call cannot grab it before the UI
	 * thread runs, while showing the box waits for the UI thread. If no box is free the record
	 * keeps ID 0 and no box, is still added to nativeTexts, and 0 is returned; 0 also comes back
	 * on an exception.
	 */
	public static int jni_Text_Create()
	{
		try
		{
			if (nativeTexts == null)
				nativeTexts = new ArrayList<NativeText>();
			
			NativeText text = new NativeText();
			// Take the first free edit box from the pool
			for (int i = 0; i < editBoxFree.size(); i++)
			{
				if (!editBoxFree.get(i))
					continue;
				
				editBoxFree.set(i, false);
				text.ID = i + 1;
				text.editBox = editBoxes.get(i);
				Runnable runnable = new Runnable()
				{
					private int index;
					
					public void run()
					{
						try
						{
							editBoxes.get(index).setVisibility(View.VISIBLE);
						}
						catch (Exception ex)
						{
							IntLog.e("STM_dev", "jni_Text_Create: ui " + ex);
						}
					}
					
					public Runnable setParams(int index)
					{
						this.index = index;
						return this;
					}
				}.setParams(i);
				SDLActivity.mSingleton.runOnUiThread(runnable);
				break;
			}
			nativeTexts.add(text);
			// visible is set after the UI runnable is posted; jni_Text_SetPosition reads it later
			// on the UI thread to decide whether a moved box is shown.
			text.visible = 1;
			return text.ID;
		}
		catch (Exception e)
		{
			IntLog.e("STM_dev", "jni_Text_Create: " + e);
		}
		return 0;
	}
	
	/**
	 * The record leaves nativeTexts at once, so later calls with this ID find nothing, but the
	 * slot is freed and the box hidden only when the UI thread runs, so a jni_Text_Create in
	 * between cannot reuse it yet. Unknown IDs are ignored.
	 */
	public static void jni_Text_Destroy(int id)
	{
		if (nativeTexts == null)
			return;
		for (int i = 0; i < nativeTexts.size(); i++)
		{
			if (nativeTexts.get(i).ID == id)
			{
				Runnable runnable = new Runnable()
				{
					private NativeText text;
					
					public void run()
					{
						try
						{
							for (int k = 0; k < editBoxes.size(); k++)
							{
								// The slot is found by box identity rather than by ID, and the
								// size check guards the parallel list.
								if (editBoxes.get(k) == text.editBox && k < editBoxFree.size())
									editBoxFree.set(k, true);
							}
							text.visible = 0;
							text.editBox.setVisibility(View.INVISIBLE);
						}
						catch (Exception ex)
						{
							IntLog.e("STM_dev", "jni_Text_Destroy: ui " + ex);
						}
					}
					
					public Runnable setParams(NativeText text)
					{
						this.text = text;
						return this;
					}
				}.setParams(nativeTexts.get(i));
				SDLActivity.mSingleton.runOnUiThread(runnable);
				nativeTexts.remove(i);
				return;
			}
		}
	}
	
	public static void jni_Text_SetText(int id, String str)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private String myStr;
				private NativeText myText;
				
				public void run()
				{
					try
					{
						myText.editBox.setText(myStr);
						// Puts the cursor at the end of the new text.
						myText.editBox.setSelection(myText.editBox.getText().length());
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetText: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, String str)
				{
					myText = text;
					myStr = str;
					return this;
				}
			}.setParams(text, str);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetPosition(int id, int x, int y)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int x;
				private int y;
				
				public void run()
				{
					try
					{
						this.text.x = this.x;
						this.text.y = this.y;
						// The width is set one pixel larger and then back to text.width, so the
						// box goes through a real width change on each update; several setters
						// below repeat this pair.
						this.text.editBox.setWidth(this.text.width + 1);
						this.text.editBox.setWidth(this.text.width);
						// A negative x hides the box and keeps its old position; otherwise it is
						// placed and shown only if its visible flag is 1, so a move never reveals
						// a box the game hid.
						if (this.x < 0)
						{
							this.text.editBox.setVisibility(View.INVISIBLE);
						}
						else
						{
							// setX and setY exist from Honeycomb on; older systems position the
							// box through margins inside its own RelativeLayout.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								this.text.editBox.setX(this.x);
								this.text.editBox.setY(this.y);
							}
							else
							{
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								params.leftMargin = this.x;
								params.topMargin = this.y;
								this.text.editBox.setLayoutParams(params);
							}
							this.text.editBox.setVisibility(this.text.visible == 1 ? View.VISIBLE : View.INVISIBLE);
						}
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetPosition: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int x, int y)
				{
					this.text = text;
					this.x = x;
					this.y = y;
					return this;
				}
			}.setParams(text, x, y);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetSize(int id, int w, int h)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int w;
				private int h;
				
				public void run()
				{
					try
					{
						this.text.width = this.w;
						this.text.height = this.h;
						this.text.editBox.setWidth(this.text.width + 1);
						this.text.editBox.setWidth(this.text.width);
						// Width and height are in pixels; the stored width is what the later width
						// refreshes in other setters reuse.
						this.text.editBox.setHeight(this.text.height);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetSize: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int w, int h)
				{
					this.text = text;
					this.w = w;
					this.h = h;
					return this;
				}
			}.setParams(text, w, h);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetVisible(int id, int visible)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int visible;
				
				public void run()
				{
					try
					{
						this.text.visible = this.visible;
						// Only 1 shows the box; any other value hides it and is stored as given.
						this.text.editBox.setVisibility(this.visible == 1 ? View.VISIBLE : View.INVISIBLE);
						this.text.editBox.setWidth(this.text.width + 1);
						this.text.editBox.setWidth(this.text.width);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetVisible: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int visible)
				{
					this.text = text;
					this.visible = visible;
					return this;
				}
			}.setParams(text, visible);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetAlpha(int id, int alpha)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int alpha;
				
				public void run()
				{
					try
					{
						// alpha runs from 0 to 255 and maps to 0.0 to 1.0, so 128 gives about
						// 0.502; before Honeycomb the call changes nothing.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							this.text.editBox.setAlpha(this.alpha / 255.0f);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetAlpha: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int alpha)
				{
					this.text = text;
					this.alpha = alpha;
					return this;
				}
			}.setParams(text, alpha);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetColor(int id, int color)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int color;
				
				public void run()
				{
					try
					{
						// color is an ARGB int as TextView.setTextColor takes it.
						this.text.editBox.setTextColor(this.color);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetColor: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int color)
				{
					this.text = text;
					this.color = color;
					return this;
				}
			}.setParams(text, color);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetShadow(int id, int radius, int dx, int dy, int color)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int radius;
				private int dx;
				private int dy;
				private int color;
				
				public void run()
				{
					try
					{
						// A radius of 1 or less becomes 1.0, since a zero radius makes
						// setShadowLayer remove the shadow instead of drawing one.
						this.text.editBox.setShadowLayer(this.radius > 1 ? this.radius : 1.0f, this.dx, this.dy, this.color);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetShadow: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int radius, int dx, int dy, int color)
				{
					this.text = text;
					this.radius = radius;
					this.dx = dx;
					this.dy = dy;
					this.color = color;
					return this;
				}
			}.setParams(text, radius, dx, dy, color);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetTextSize(int id, int textSize)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int textSize;
				
				public void run()
				{
					try
					{
						// The size is in raw pixels, not scaled pixels.
						this.text.editBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetTextSize: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int textSize)
				{
					this.text = text;
					this.textSize = textSize;
					return this;
				}
			}.setParams(text, textSize);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_SetInputType(int id, int type)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				private int type;
				
				public void run()
				{
					try
					{
						// Type 1 sets the email text type. Type 2 installs a character filter. Any
						// other value changes nothing, and a filter set earlier stays in place.
						if (this.type == 1)
						{
							this.text.editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						}
						else if (this.type == 2)
						{
							// Letters (Latin and Cyrillic ranges), digits and spaces only
							this.text.editBox.setFilters(new InputFilter[] { new InputFilter()
							{
								// Accepts space characters, ASCII letters and digits, Latin-1
								// letters (the ranges skip U+00D7 and U+00F7), Latin Extended-A
								// and -B, and the basic Cyrillic block.
								private boolean isValid(char ch)
								{
									return Character.isSpaceChar(ch)
											|| (ch >= 'a' && ch <= 'z')
											|| (ch >= 'A' && ch <= 'Z')
											|| (ch >= '0' && ch <= '9')
											|| (ch >= '\u00c0' && ch <= '\u00d6')
											|| (ch >= '\u00d8' && ch <= '\u00f6')
											|| (ch >= '\u00f8' && ch <= '\u00ff')
											|| (ch >= '\u0100' && ch <= '\u017f')
											|| (ch >= '\u0180' && ch <= '\u024f')
											|| (ch >= '\u0400' && ch <= '\u04ff');
								}
								
								public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
								{
									// An empty source is a deletion; returning null tells the
									// framework to accept the change unchanged.
									if (source.length() == 0)
									{
										return null;
									}
									// A SpannableStringBuilder source is edited in place, walking
									// from the end so each deletion leaves the indices still to
									// visit valid; for example "a-b" loses the '-' and becomes
									// "ab".
									if (source instanceof SpannableStringBuilder)
									{
										SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
										for (int i = end - 1; i >= start; i--)
										{
											char currentChar = source.charAt(i);
											if (!isValid(currentChar))
												sourceAsSpannableBuilder.delete(i, i + 1);
										}
										return source;
									}
									// Any other source gets a fresh string holding only the valid
									// characters between start and end.
									StringBuilder filteredStringBuilder = new StringBuilder();
									for (int i = start; i < end; i++)
									{
										char currentChar = source.charAt(i);
										if (isValid(currentChar))
											filteredStringBuilder.append(currentChar);
									}
									return filteredStringBuilder.toString();
								}
							} });
						}
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_SetInputType: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text, int type)
				{
					this.text = text;
					this.type = type;
					return this;
				}
			}.setParams(text, type);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_RequestFocus(int id)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				
				public void run()
				{
					try
					{
						// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as
						// jni_Text_ReleaseFocus and the Done action do.
						this.text.editBox.requestFocus();
						InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(this.text.editBox, InputMethodManager.SHOW_FORCED);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_RequestFocus: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text)
				{
					this.text = text;
					return this;
				}
			}.setParams(text);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static void jni_Text_ReleaseFocus(int id)
	{
		NativeText text = findNativeText(id);
		if (text != null)
		{
			Runnable runnable = new Runnable()
			{
				private NativeText text;
				
				public void run()
				{
					try
					{
						InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before focus is cleared; clearing focus fires the
						// focus listener, which reports 0 to native code.
						imm.hideSoftInputFromWindow(this.text.editBox.getWindowToken(), 0);
						this.text.editBox.clearFocus();
						this.text.editBox.setWidth(this.text.width + 1);
						this.text.editBox.setWidth(this.text.width);
					}
					catch (Exception ex)
					{
						IntLog.e("STM_dev", "jni_Text_ReleaseFocus: ui " + ex);
					}
				}
				
				public Runnable setParams(NativeText text)
				{
					this.text = text;
					return this;
				}
			}.setParams(text);
			SDLActivity.mSingleton.runOnUiThread(runnable);
		}
	}
	
	public static int mcViralBridge(int theAction, int theSocnet)
	{
		if (theAction == 0 && theSocnet == 0)
		{
			return 0;
		}
			
		if (theAction == 1 && theSocnet == 1)
		{
			SDLActivity.mSingleton.runOnUiThread(new Runnable()
			{
				public void run()
				{
				}
			});
			return 0;
		}
		return 0;
	}

	public static native void SetCurrentLoggedUser(String theUserID, int theExpireTime);
	public static native void FBDidSignIn(int theSuccess);
	public static native void FBMakeRequestFinished(String theResult, int theRequestID, int theRequestError);
	public static native void FBReauthWithPermissionFinished(String theResult, int theError);
	public static native void TWDidSignIn(int theSuccess);
	public static native void TWOnResponse(int theRequestID, String theResult, int theError);
	public static native void registerDesc(byte[] arr, int off);
    public static native void registerEnv();    
	public static native void runUpdateThread();
    
    public static native void mcBonusesAdded();
    public static native void RegisterAssetManager(AssetManager theAssetManager);
    public static native void mcSetUnobscuredRect(int theLeft, int theTop, int theRight, int theBottom);
    public static native void mcScreenEvent(int aEvent);
    public static native void mcNativeTouch(int theAction, float theX, float theY, float theTouchPressure,  int theId);
    public static native int mcGetBufferWidth();
    public static native int mcGetBufferHeight();
    public static native void mcPauseEvent(int aOpened);
    public static native void mcFullPauseEvent(int aFullPause); 
    public static native void mcRenderSuspend();
    public static native void mcRenderRestore();
    
	
    public static native void mcNativeBiling(int aPriority, int aCents, int aAmount, 
    		int aSource, int aExp);
    public static native void mcPayedForItem(String data, int dollars, int orderID, 
    		int followOrderID);

    public static native void mcNativeCloseWindow();
    
    public static native void mcSaveReplacedExit();
    
	public static native void mcSendItemRequest(String itemid);
    
    public static native void mcCancelItemRequest(String itemid);
    
    public static native void mcSetBonus(int aBonusType, int aValue);
    
    public static native void mcSetFlags(int aFlagType, int aValue);
    
    public static native void mcSetTwitterToggleState(int aToggleState);
    public static native void mcSetFacebookToggleState(int aToggleState);

    public static native void mcAskToSaveOnline();
    
    public static native void mcAddAttr(int theType, int theSize, int optValue, String optStr, String optStr2);


	public static native boolean mcCanShowOffers();
    
    public static native void mcSetAvailableLanguage(int theLang);
    
    public static native void mcSetGUID(int lowguid, int higuid);
    
    public static native void mcSetVisitingName(String theName);
    
    public static native void mcSetThousandsDelimeter(int theDelimeter);
    
    public static native void mcSetLanguage(int theLang, int useCustom);
    
    public static native void mcClosedPost();
    
    public static native void mcLoadedDataOrImage(int theImage);
    
    public static native void mcSetViewRect(int theLeft, int theTop, int theRight, int theBottom);
    public static native void mcNewIntent(String str);
    
    public static native void mcOnConnectionChanged(boolean connected);
    
	public static native void onErrorRestart();
	public static native void onConnectionRestart();
	public static native void onConnectionRetry();
	
	public static native void mcGotoFriend(long guid, int mode);
	public static native void mcAttackFriend(long guid, int mode);
	public static native void mcResize(int theWidth, int theHeight);
	
	public static native void mcSetFriendCount(int theCount);
	public static native void mcUpdateCalendar(int theYear, int theMonth, int theDay);
	
	public static native void mcSetFriendStatus(int theLow, int theHi, int theStatus);
	
	public static native void mcAddAction(int theAction, int theMode);
	
	public static native void mcShareCoupon(int theCouponID, int theMode);
	
	public static native void mcShareFBFeed(String theURL);

	public static native void mcSignedOutGPGS();

	public static native void mcVideoLoad(String theAdUnit, int theSessionID, int isWish);

	
	public static native void mcOnTextInput(String text);
	public static native void mcOnTextFocus(int id, int focused);
	public static native void mcOnTextChange(int id, String text);
	public static native void mcOnTextBackspace();
	public static native void mcPauseSounds(int thePause);
	

	public static int mActiveTab = 0;
	
	/**
	 * Pool size, so the IDs handed out run from 1 to 16.
	 */
	private static final int MAX_EDIT_BOXES = 16;
	/**
	 * Records of the boxes currently lent out; created lazily by jni_Text_Create and touched from
	 * both the native and the UI threads.
	 */
	private static ArrayList<NativeText> nativeTexts;
	private static Thread registrationThread = null;
	private static Thread updateThread2 = null;

	
	/**
	 * State of one lent box: ID is the 1-based pool index, visible is 1 when shown, and width is
	 * kept so setters can reapply it.
	 */
	static class NativeText
	{
		public int ID;	
		int x;
		int y;
		int width;
		int height;
		int visible;	
		EditText editBox;
	}
	

	
	/**
	 * Index-aligned with editBoxes; true means the box at that index is free to lend.
	 */
	public static ArrayList<Boolean> editBoxFree;
	public static ArrayList<EditText> editBoxes;
	/**
	 * Set by savePicture and read by postPicture and by the photo upload in jni_FBMakeRequest.
	 */
	public static Bitmap mPicture;
	/**
	 * Target of logString; while null, logString writes nothing.
	 */
	public static FileOutputStream os;
	
	
    /**
     * True only from early in run() until nativeInit returns.
     */
    public static boolean mainInit = false;
    public static boolean lastFriendFocus = false;
    
    /**
     * Set by VideoEnded; run() polls it before building the UI.
     */
    protected static boolean mVideoEnded = false;
    protected static boolean mSurfaceCreated = false;
    
    public static String URL_TO_CURRENT = "market://details?id=com.elravo.cloudraiders";
    public static String URL_TO_MAIN = "market://details?id=com.elravo.cloudraiders";
    
    /**
     * Path and lazily opened file of one expansion pack; headerSize shifts every read that
     * fetchPackData makes in it.
     */
    private static class BlobDescriptor
    {
    	BlobDescriptor(String fileName, int headerDataSize)
    	{
    		name = fileName;
    		file = null;
    		headerSize = headerDataSize;
    	}
    	
    	public String name;
    	public RandomAccessFile file;
    	public int headerSize;
    }
    
    /**
     * Slot 0 holds EXPANSION_MAIN_ID and slot 1 EXPANSION_PATCH_ID.
     */
    private static BlobDescriptor[] blobs = null;
    
    /**
     * Versions of downloaded updates to ignore, parsed once from preferences by loadFile and then
     * kept for the life of the process.
     */
    public static int[] failedUpdateVersions = null;
    
    public static final int EXPANSION_MAIN_ID = 1;
    public static final int EXPANSION_PATCH_ID = 2;
    
    public static boolean mRewriteUser = false;

    public static void SetCurrentGameChapter(int chapter, int achievedNow)
    {
    }
    
	/**
	 * Types other than 1 and 2 are ignored; registering a type again replaces its descriptor, so
	 * the next read reopens the file from the new path.
	 */
	public static void registerPackFile(String file, int type, int headerSize)
	{
	    if (blobs == null)
	    	blobs = new BlobDescriptor[2];
	    
	    if (type == EXPANSION_MAIN_ID || type == EXPANSION_PATCH_ID)
	    	blobs[type - 1] = new BlobDescriptor(file, headerSize);
	}
	
	/**
	 * Reads dataSize bytes starting at headerSize + 20 + packOffset, so headerSize 100 and
	 * packOffset 500 seek to byte 620. The file opens on first use and stays open. An unregistered
	 * or unknown pack ID throws IOException, and readFully throws EOFException if the pack ends
	 * early.
	 */
	public static byte[] fetchPackData(int packOffset, int dataSize, int packID) throws IOException
	{
		if (blobs == null || (packID == EXPANSION_MAIN_ID || packID == EXPANSION_PATCH_ID) == false || blobs[packID - 1] == null)
		{
			IntLog.e("RTK_blob", "fetchPackData() There is no resource file descriptor for type " + packID);
			throw new IOException();
		}
		
		if (blobs[packID - 1].file == null)
			blobs[packID - 1].file = new RandomAccessFile(blobs[packID - 1].name, "r");
		
		byte[] data = new byte[dataSize];
		blobs[packID - 1].file.seek(blobs[packID - 1].headerSize + 20 + packOffset);
		blobs[packID - 1].file.readFully(data);
		
		return data;	
	}
    
	/**
	 * pType 1 reads a gzip file from internal storage and passes the decompressed bytes to
	 * fetchFile. Any other type tries, in order, a downloaded update, an expansion pack chosen by
	 * flags, a file under /system/fonts/ and then the asset named str, stopping at the first that
	 * delivers. Errors are logged, and fetchFile is not called when every source fails.
	 */
	public static void loadFile(String str, int pType, int flags, int pOffset, int pSize)
	{
		if (pType == 1)
		{
			IntLog.d("MC_dev", "loadFile: trying to load (local file) " + str);
			try
		    {
				InputStream input = SDLActivity.mSingleton.openFileInput(str);
				int size = input.available();
				byte[] blob = new byte[size];
				input.read(blob);
				input.close();
				GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(blob));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte [] data = new byte[512];
				// Decompresses in 512-byte chunks until read returns 0 or -1.
				while((nRead = in.read(data)) > 0) 
					buffer.write(data, 0, nRead);
				byte[] blob1 = buffer.toByteArray();
				if (in != null)
					in.close();
				if (buffer != null)
					buffer.close();
				fetchFile(blob1);
				
				IntLog.d("MC_dev", "loadFile: success with (local file) " + str);
				return;
		    } 
		    catch (FileNotFoundException e)
		    {
				IntLog.d("MC_dev", "loadFile: an error (local file) " + str);
		        e.printStackTrace();  
		    } 
		    catch (IOException e)
		    {
				IntLog.d("MC_dev", "loadFile: an error (local file) " + str);
		        e.printStackTrace();  
		    }
		}
		else
		{
	        try
	        {
	        	// A downloaded update of the file wins unless its version was marked as failed
	        	try
	        	{
		            // The second path segment names the update file, so "data/abc.pak" looks for
		            // up_abc.pak. A path without '/' throws on parts[1], and the catch turns that
		            // into a fall-through to the other sources.
		            String[] parts = str.split("\\/"); 
		            String hashJet = parts[1];
	
		            String filename = "up_" + hashJet;
		            File f = SDLActivity.mSingleton.getFileStreamPath(filename);
		            if (f.exists())
		            {
		            	// The failed list is parsed only on the first call; for example "12,15"
		            	// ignores updates of version 12 or 15.
		            	if (failedUpdateVersions == null)
		            	{
		            		SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0);
			        		String vrs = prefs.getString("failed_versions", "");
			        		String[] badIds = vrs.split("\\,");
			        		failedUpdateVersions = new int[badIds.length];
			        		for (int u = 0; u < badIds.length; u++)
			        		{
			        			if (badIds[u] != "")
			        			{
			        				failedUpdateVersions[u] = Integer.parseInt(badIds[u]);
			        				IntLog.d("MCdev2", "Ignoring version: " + failedUpdateVersions[u]);
			        			}
			        		}
			        		IntLog.d("MCdev2", "Loaded ignored versions: " + vrs);
		            	}
		            	
		            	IntLog.d("MCdev2", "Loading updated file: " + f);
		            	InputStream input = SDLActivity.mSingleton.openFileInput(filename);
		            	// The file starts with its version, read by AutoUpgrade.ReadInt, and the
		            	// rest of the stream is the payload.
		            	int fileversion = AutoUpgrade.ReadInt(input);
		            	boolean isFailed = false;
		            	if (failedUpdateVersions != null)
		            	{
		            		for (int u = 0; u < failedUpdateVersions.length; u++)
		            		{
		            			if (failedUpdateVersions[u] == fileversion)
		            				isFailed = true;
		            		}
		            	}
		            	
		            	// An update is used only when it is newer than AutoUpgrade.SYSTEM_VERSION
		            	// and not in the failed list; otherwise the stream is closed and loading
		            	// falls through.
		            	if (fileversion > AutoUpgrade.SYSTEM_VERSION && isFailed == false)
		            	{	            	
			            	int size = input.available();
			            	IntLog.w("MCdev2", "Size of file " + size);
			            	byte[] blob = new byte[size];
							input.read(blob, 0, size);
							fetchFile(blob);
							input.close();
							return;
		            	}
		            	else
		            	{
		            		input.close();
		            	}
		            }
	        	}
	        	catch (Exception e)
	        	{
					IntLog.w("MCdev2", "loadFile: fail while loading updated file" + e.toString());
	        	}
	            
	            // If both 0x40 and 0x20 are set, the patch pack, read second, wins. With 0x01 the
	            // data is gunzipped, from the pack bytes if any or else straight from the asset
	            // str; without 0x01 pack bytes go out as they are. A failing pack read throws
	            // IOException to the outer catch and skips the remaining sources.
	            if (flags != 0)
	            {
	            	byte[] blobData = null;
	            	if ((flags & 0x40) != 0)
		            {
	            		blobData = fetchPackData(pOffset, pSize, EXPANSION_MAIN_ID);
		            }
	            	
	            	if ((flags & 0x20) != 0)
	            	{
	            		blobData = fetchPackData(pOffset, pSize, EXPANSION_PATCH_ID);
	            	}
	            	
	            	
	            	if ((flags & 0x01) != 0)
		            {
	            		GZIPInputStream in;
		            	if (blobData != null)
		            	{
		            		in = new GZIPInputStream(new ByteArrayInputStream(blobData));
		            	}
		            	else
		            	{
		            		in = new GZIPInputStream(SDLActivity.manager.open(str, AssetManager.ACCESS_STREAMING));
		            	}
		            	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		            	int nRead;
		            	// Larger 64 KB chunks for asset and pack data.
		            	byte [] data = new byte[65536];
		            	while((nRead = in.read(data)) > 0) 
		            		buffer.write(data, 0, nRead);
		            	fetchFile(buffer.toByteArray());

		            	if (in != null)
		            		in.close();
		            	if (buffer != null)
		            		buffer.close();
		            	return;
		        	}
		        	else
		        	if (blobData != null)
		        	{
		        		fetchFile(blobData);
		        		return;
		        	}        
	            }
	            
	            try
	            {
			        // Paths that contain /system/fonts/ are read from the file system rather than
			        // from assets.
			        if (str.indexOf("/system/fonts/") != -1)
		            {
		        		IntLog.d("MC_dev", "loadFile FONTS: " + str);
		        		File f = new File(str);
		        		if (f != null)
		        		{
		        			FileInputStream input = new FileInputStream(f);
				            int size = input.available();
				            byte[] blob = new byte[size];
				            input.read(blob);
				            IntLog.d("MC_dev", "loadFile FONTS: size " + size);
				            fetchFile(blob);
				            input.close();
				            return;
		        		}
		            }
	            }
	            catch (Exception e)
	            {
	            	IntLog.d("MC_dev", "loadFile: fail FONTS" + e.toString());
	            }
	            
            	// Last resort: the raw asset bytes, with no decompression.
            	InputStream input = SDLActivity.manager.open(str, AssetManager.ACCESS_STREAMING);
                int size = input.available();
                byte[] blob = new byte[size];
    			input.read(blob);
    			fetchFile(blob);
    			input.close();
	        } 
	        catch (IOException e)
	        {
	        	Log.w("SDL", "loadFile: an error " + str);
	            e.printStackTrace();  
	        }
		}
	}
	
	/**
	 * Combines four bytes, most significant first, so the bytes 00 00 01 02 give 258.
	 */
	public static int ReadInt(InputStream inStream)
		      throws IOException {
		      int first,second,third,fourth;
		
		      first =  inStream.read();
		      second =  inStream.read();
		      third =  inStream.read();
		      fourth = inStream.read();

		      return fourth | (third << 8) | (second << 16) | (first << 24);
		   }

		
	/**
	 * Each known flag code triggers its own action and other codes do nothing: 5 invalidates the
	 * token and logs the account out, 7 and 8 store the value on SDLActivity, 10 stores the level
	 * unless save sending is blocked, 11 starts the native update thread, 12 passes a score on, 21
	 * shows the funHelper view, 91 checks billing inventory.
	 */
	public static void mcSetFlag(int theFlag, int theValue)
	{
		if (theFlag == 5)
		{
			MCAccountManager.getInst().InvalidateToken();
			MCAccountManager.getInst().LogOut();
		}
		if (theFlag == 7)
		{
			SDLActivity.mPresentsCount = theValue;
		}
        if (theFlag == 8)
        {
        	SDLActivity.mCityType = theValue;
        }
		if (theFlag == 10)
		{
			// Flag 10 writes the same MC_level key in MyCountry_level that getPlayerLevel reads.
			if (!BlockSaveSendEnabled())
			{
				try 
				{
			       	SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", 0);
		        	SharedPreferences.Editor editor = prefs.edit();
		        	editor.putInt("MC_level", theValue);
			    	editor.commit();
				} 
				catch (Exception ex)
				{
					
				}
				IntLog.d("gauth","Game level upped to " + theValue);
			}
		}
		if (theFlag == 11)
		{
			IntLog.d("gauth","Got 11 flag, sending update");
			runUpdateThread();
		}
		if (theFlag == 12)
		{
			IntLog.d("gauth","Got stars: " + theValue);
			FacebookFriendsFinder.SetFacebookScore(theValue);
		}
		if (theFlag == 21)
		{
			if (SDLActivity.mSingleton.funHelper != null)
			{
				SDLActivity.mSingleton.funHelper.ShowFunzay();
			}
		}
		if (theFlag == 91)
		{
			if (SDLActivity.mNewBilling != null)
				SDLActivity.mNewBilling.CheckInventory();
		}
	}
	
	public static void mcLoadStep(int theStep)
	{
		CrashStats.LoadStepNow(theStep);
	}
	
	public static void mcCallLoginChineese()
	{
	}
	
	public static void mcRequestBuildingInfo(int theID)
	{
		IntLog.d("MC_dev", "Requested building info: " + theID);
		BuildingDownloader.GetBuildingInfo(theID);
	}
	
	private static Map<Object, String> textMap = new HashMap<Object, String>();
	
	public static void mcRequestBuildingImage(String theImage)
	{		
		IntLog.d("MC_dev", "Requested building image: " + theImage);
		BuildingDownloader.GetBuildingImage(theImage);
	}

	/**
	 * The 64 Base64 symbols in index order, used by encode64.
	 */
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	protected static boolean updatedAlreadyToday = false;
	
	public static int mUpdateNum = 0;

	

	/**
	 * Writes the string in the platform default charset with no newline added; write errors are
	 * printed and ignored.
	 */
	public static void logString(String str){
		if(str == null || os == null){
			return;
		}
		byte[] arr = str.getBytes();
		try {
			os.write(arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	
	/**
	 * XORs the low byte of each character with the key character at the same position modulo the
	 * key length, so 'a' (0x61) with key "k" (0x6B) gives 0x0A. Running the byte version on the
	 * result with the same key restores the bytes. The key must not be empty, since i % 0 throws
	 * ArithmeticException for any non-empty input.
	 */
	public static byte[] encrypt(String string, String key)
	{
		byte[] result = new byte[string.length()];
		
		for (int i = 0; i < string.length(); ++i)
		{
			

			byte ch = (byte) string.charAt(i);

			byte keychar = (byte) key.charAt(i % key.length());

			ch ^= keychar;

			result[i] = ch;
		}
		
		return result;
	}
	
	/**
	 * Same repeating-key XOR over raw bytes; the output has the input's length.
	 */
	public static byte [] encrypt(byte [] data, String key){
		
		byte[] result = new byte[data.length];
		
		for (int i = 0; i < data.length; ++i)
		{
			

			byte ch = data[i];

			byte keychar = (byte) key.charAt(i % key.length());

			ch ^= keychar;

			result[i] = ch;
		}
		
		return result;
		
		
	}
	
	
	/**
	 * Base64 with '=' padding over the ALPHABET table. Each 3 input bytes become 4 characters, and
	 * a short last group is zero-filled before its last one or two characters are replaced. Case 1
	 * falls through into case 2, so size % 3 == 1 writes two '=' and size % 3 == 2 writes one. For
	 * example the single byte 0x4D encodes to "TQ==".
	 */
	public static String encode64(byte[] buf){
	    int size = buf.length;
	    // The length rounds up to whole groups: 1 byte gives 4 characters and 4 bytes give 8.
	    char[] ar = new char[((size + 2) / 3) * 4];
	    int a = 0;
	    int i=0;
	    while(i < size) {
	        byte first = buf[i++];
	        byte second = (i<size) ? buf[i++] : 0;
	        byte third = (i<size) ? buf[i++] : 0;

	        int mask = 0x3F;
	        // Masking with 0x3F after each shift removes the sign-extended bits of negative bytes,
	        // so bytes above 0x7F still index the table correctly.
	        ar[a++] = ALPHABET[(first >> 2) & mask];
	        ar[a++] = ALPHABET[((first << 4) | ((second & 0xFF) >> 4)) & mask];
	        ar[a++] = ALPHABET[((second << 2) | ((third & 0xFF) >> 6)) & mask];
	        ar[a++] = ALPHABET[third & mask];
	    }
	    switch(size % 3){
	        case 1: ar[--a] = '=';
	        case 2: ar[--a] = '=';
	    }
	    return new String(ar);
	}
	
	/**
	 * Returned paths end with '/'; "" means external storage is not mounted or the internal files
	 * directory could not be read. The external directory is created on first use.
	 */
	public static String getStoragePath(int external){
		String s;
		if (external != 0){
			boolean externalMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (!externalMounted){
				s = "";
			} else {
				String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.elravo.cloudraiders/files";

				File dir = new File(externalPath);
				if (!dir.exists())
				{
					IntLog.d("MC_dev", "creating external storage path");
					dir.mkdirs();
				}
				s = externalPath + "/";
			}
		} else {
			String internalPath;
			try
			{
				internalPath = SDLActivity.mSingleton.getFilesDir().getAbsolutePath();
			}
			catch (Exception e)
			{
				IntLog.d("MC_dev", "Exception on internal path");
				return "";
			}
			s = internalPath + "/";
		}
		return s;
	}
	
	/**
	 * Free space in whole megabytes, truncated, so 1,572,864,000 free bytes give 1500. Before
	 * Gingerbread, where File.getFreeSpace does not exist, 1024 is returned; unmounted external
	 * storage or an exception gives 0.
	 */
	public static int getStoragePathSpace(int external){
		int freeSpace = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			return 1024;
		}
		try 
		{
			if (external != 0)
			{
				boolean externalMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (externalMounted)
					freeSpace = (int)(Environment.getExternalStorageDirectory().getFreeSpace()/1024/1024);
			}
			else
			{
				freeSpace = (int)(SDLActivity.mSingleton.getFilesDir().getFreeSpace()/1024/1024);
			}
		}
		catch (Exception e)
		{
			IntLog.d("MC_dev", "getStoragePathSpace exception " + e.toString());
		}
		return freeSpace;
	}
	
	private static boolean isGlobalUpdateInProgress = false;
	private static boolean resetUpdateTime = false;
	
    /**
     * Read-only mounting counts as present here, unlike getStoragePath, which requires full
     * mounting.
     */
    public static boolean isDocumentExternalStorageExist() 
    {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED)
		|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }
	
    public static void RestartGame()
    {
    	SDLActivity.RestartGame();
    }
    
	public static void sendTasks(byte[] tasksTaken, byte[] tasksCompleted, int byteCount, int tasksCount, int purchase,
			String activeMaps, int verboseLevel, int theLevel)
	{
	}
	
	/**
	 * Builds the request on a new thread from the Android ID, the stored MC_guid if there is one,
	 * and data appended as given, so data has to bring its own '&' separators; the finished
	 * request is written to the log.
	 */
	public static void sendFlurryRequest(String event, String data)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				String androidID = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				String request = "sid=" + androidID;
				try
				{
					String guid = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", 0).getString("MC_guid", null);
					if (guid != null)
						request = request + "&guid=" + guid;
				}
				catch (Exception e) {}
				try
				{
					request = request + data;
					IntLog.d("MC_dev", "Sending flurry event: [" + event + "] and data: " + data);
					IntLog.d("MC_dev", "flurry final request: " + request);
				}
				catch (Exception e) {}
			}
		}).start();
	}
	
	/**
	 * The screen event is reported only on the first call; later calls just set the flag again.
	 */
	public static void VideoEnded()
	{
		if (!mVideoEnded)
			ReferralHelper.ReportScreen("VideoEnded");
		mVideoEnded = true;
		IntLog.d("MC_dev", "VideoEnded()");
	}
	
	public static void OnTutorialFinished()
	{
		
	}
	
	public static void OnItemBought(String itemID, int bought, int amount, int gcbuy, String src)
	{
		Integer.toString(bought);
	}
	
	public static void OnTutorialFinished2()
	{
		ReferralHelper.OnTutorialComplete();
	}
	
	public static int bonusCB = 0;
	public static int bonusGold = 0;
	
	/**
	 * The package-name literal contains no ".sport", so this returns 0.
	 */
	public static int GetGameType()
	{
		
		if ("com.elravo.cloudraiders".contains(".sport"))
			return 1;
		else
			return 0;
	}

    /**
     * Only the exact ABI string armeabi counts as low performance; armeabi-v7a and every other ABI
     * give 0.
     */
    public static int isLowPerformanceDevice(){
    	if (Build.CPU_ABI.equals("armeabi"))
    		return 1;
    	else
    		return 0;
    }
	
	public static boolean g_GettingSaveInProgress = false;

	public static void SetNotificationEnabled(boolean enabled)
	{
		// Stored as the int 1 or 0 under notif_enabled in the pushset preferences.
		SetSetting_Int("notif_enabled", "pushset", enabled ? 1 : 0);
	}
	
	public static void SetServerTS(int server_ts)
	{
	}
		
	/**
	 * Any active network counts as online; a missing permission or any other exception gives
	 * false.
	 */
	public static boolean jni_checkInternet()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager)SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo() != null;
		}
		catch(SecurityException e)
		{
			IntLog.e("STM_dev", "jni_checkInternet() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
		}
		catch(Exception e)
		{
			IntLog.e("STM_dev", "jni_checkInternet exception");
		}
		return false;
	}
	
	public static boolean jni_isOnWifiConnection()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager)SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		}
		catch(SecurityException e)
		{
			IntLog.e("STM_dev", "jni_isOnWifiConnection() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
		}
		catch(Exception e)
		{
			IntLog.e("STM_dev", "jni_isOnWifiConnection exception");
		}
		return false;
	}
	
	/**
	 * Blocks the caller until the AsyncHttpCall thread finishes, so it must not run on the UI
	 * thread; returns null when the call reports failure.
	 */
	public static byte[] jni_httpGetBuffer(String url)
	{
		AsyncHttpCall call = new AsyncHttpCall(url);
		call.start();
		try { call.join(); } catch (InterruptedException e) { }
		return call.GetStatus() ? call.GetBuffer() : null;
	}
	
	/**
	 * Asks native code to save and exit, marks the restart as a save restart, clears the
	 * save-in-progress flag and drops the activity's reference to the game thread.
	 */
	public static void RegisterDescFile()
	{
		IntLog.d("MC_dev", "RegisterDescFile called");
		mcSaveReplacedExit();
		isSaveRestart = true;
		g_GettingSaveInProgress = false;
		SDLActivity.mSingleton.mSDLThread = null;
	}
	
	public static boolean isSaveRestart = false;
	public static boolean isRestarting = false;
	public static String mLastOnlineAccount = "";
	
	/**
	 * Names containing "maps/" never count as saves; any other name needs an internal file that
	 * exists and is not empty.
	 */
	public static int saveExists(String name)
	{
		if (name.contains("maps/"))
		{
			IntLog.v("SDL", "saveExists: default map is not a save");
			return 0;
		}
		else
		{
			File save = SDLActivity.mSingleton.getFileStreamPath(name);
            if (save.exists() && save.length() > 0)
            {
            	IntLog.v("SDL", "saveExists: save exists");
            	return 1;
            }
            IntLog.v("SDL", "saveExists: file doesn't exist");
			return 0;
		}
	}
	
	/**
	 * Copies save.bin to save_v<version>.bin, so version 3 gives save_v3.bin, replacing any
	 * earlier copy. A missing save.bin has length 0, so it is skipped just like an empty one.
	 */
	public static void backupOldSave(int version)
	{
		File f = SDLActivity.mSingleton.getFileStreamPath("save.bin");
        if (f.length() == 0)
		{
			IntLog.d("MC_dev", "backupOldSave: current save is 0 bytes, backup will not be performed");
           	return;
		}
        try
        {
        	IntLog.d("MC_dev", "Preparing to backup old save");
        	InputStream input = SDLActivity.mSingleton.openFileInput("save.bin");
        	int size = (int)f.length();
        	byte[] blob = new byte[size];
			input.read(blob);
			input.close();
			
			String name = "save_v" + version + ".bin";
			try
			{
				SDLActivity.mSingleton.deleteFile(name);
			}
			catch (Exception e) {}
        	FileOutputStream fBack = SDLActivity.mSingleton.openFileOutput(name, Context.MODE_PRIVATE);
        	IntLog.d("MC_dev", "Created old save version backup " + name);
        	fBack.write(blob);
        	fBack.flush();
        	fBack.close();
        	IntLog.d("MC_dev", "Saved old save version backup");
        }
        catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Sign-in runs only when not signed in, and sign-out below only when signed in, so repeated
	 * calls change nothing.
	 */
	public static void SignInGPGS()
	{
		if (PlayServiceHelper.IsSigned() == false)
		{
			PlayServiceHelper.SignIn();
		}	
	}
	
	public static void SignOutGPGS()
	{
		if (PlayServiceHelper.IsSigned() == true)
		{
			PlayServiceHelper.SignOut();
		}	
	}
	
	/**
	 * A purchase goes to the billing service only outside the two listed namespaces and for item
	 * IDs without either listed substring; a false return from RequestItem tells native code at
	 * once through mcNativeBiling(1, 0, 0, 0, 0). The payload built from the arguments goes with
	 * the request as a string.
	 */
	public static void payForItem(String itemID, int type, int code, int amount, int cents, String jsonGame)
	{
		IntLog.d("payitem", "Pay request: " + itemID + " type: " + type + " amount: " + amount + " code: " + code + " amount: " + amount + " json: " + jsonGame);
		DeveloperPayload pl = DeveloperPayload.MakePayload(itemID, type, code, amount, cents, jsonGame);
		if (!(Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET ||
				Consts.namespaceType == Consts.NamespaceType.NAMESPACE_SHANDA ||
				itemID.contains("fortumo") || itemID.contains("amazon"))) {
			if(!SDLActivity.mNewBilling.RequestItem(itemID, pl.GetPayloadString()))
			{
				mcNativeBiling(1, 0, 0, 0, 0);
			}
		}
	}
		
	public static void billingRequest(int itemID, int cents, int dollars, int cb, int source, int exp, int currDollars,
			int currentCB, int level, int isChest)
	{
		IntLog.e("MC_dev", "Old-style payments are no longer supported");
		return;
	}

	public static void setLastOnlineAccount(String theAccount)
	{
		IntLog.d("MC_dev", "Last online account name: " + theAccount);
		mLastOnlineAccount = theAccount;
	}
	
	public static void facebookRequest(final String text, final String link, final String picture, final int ID, final int sendToTwitter)
	{
		SDLActivity.mSingleton.facebookRequest(text, link, picture, ID, sendToTwitter);
	}
	
	/**
	 * theMSecs and theID go to StatusBarNotifications with two zero arguments.
	 */
	public static void pushNotification(String theText, int theMSecs, int theID)
	{
		IntLog.d("MC_dev", "pushNotification from game: " + theText + " after: " + theMSecs);
		StatusBarNotifications.AddNotification(theText, theID, theMSecs, 0, 0);
	}
	
	public static void pushStart()
	{
		StatusBarNotifications.FlushNotifications(SDLActivity.mSingleton);
	}
	
	/**
	 * Clears the notifications and then saves the notification state.
	 */
	public static void pushClear()
	{
		IntLog.d("MC_dev", "pushClear from game");
		StatusBarNotifications.ClearNotifications(SDLActivity.mSingleton);
		StatusBarNotifications.SaveNotifications(SDLActivity.mSingleton);
	}
	
	public static void pushStats(int theValor, int theGold, int theCloud, int theCrystals)
	{
		Amazon_GC.PushStats(theValor, theGold, theCloud, theCrystals);
	}
	
	public static void rateRequest()
	{
		SDLActivity.rateRequest();
	}
	
	public static void faqRequest()
	{
		SDLActivity.faqRequest();
	}

	/**
	 * An empty postfix removes save.bin and save.binprev, while postfix "2" removes save_2.bin and
	 * save_2.binprev; deleteFile just returns false for missing files.
	 */
	public static void removeSaveFiles(String postfix)
	{
		if (postfix.length() > 0)
		{
			SDLActivity.mSingleton.deleteFile("save_" + postfix + ".bin");
			SDLActivity.mSingleton.deleteFile("save_" + postfix + ".binprev");
		}
		else
		{
			SDLActivity.mSingleton.deleteFile("save.bin");
			SDLActivity.mSingleton.deleteFile("save.binprev");
		}
	}

	/**
	 * Reads the MC_level written by playerLevelInfo, playerLevelInfo2 and flag 10 of mcSetFlag; 0
	 * when unset or on an exception.
	 */
	public static int getPlayerLevel()
	{
		int aResult = 0;
		try
		{
			aResult = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", 0).getInt("MC_level", 0);
			IntLog.d("MC_dev", "getPlayerLevel returned: " + aResult);
		}
		catch (Exception e)
		{
			aResult = 0;	
		}
		return aResult;
	}
	
	public static void gameLoaded()
	{
		IntLog.d("MC_dev", "gameLoaded");
		// funHelper is created only here, on the UI thread; the methods that use it check for null
		// until then.
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run()
			{
				SDLActivity.mSingleton.funHelper = new FunHelper(SDLActivity.mSingleton);
				SDLActivity.mSingleton.funHelper.PushView();
			}			
		});
	}
	
	/**
	 * An empty set name selects the activity's private preferences; any exception, including a
	 * stored value of another type, returns defval. The Bool and String getters below follow the
	 * same rule.
	 */
	public static int GetSetting_Int(String key, String setname, int defval)
	{
		int res = defval;
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    res = prefs.getInt(key, defval);
		}
		catch (Exception e)
		{
		}
		return res;
	}
	
	public static boolean GetSetting_Bool(String key, String setname, boolean defval)
	{
		boolean res = defval;
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    res = prefs.getBoolean(key, defval);
		}
		catch (Exception e)
		{
			
		}
		return res;
	}
	
	public static String GetSetting_String(String key, String setname, String defval)
	{
		String res = defval;
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    res = prefs.getString(key, defval);
		}
		catch (Exception e)
		{
			
		}
		return res;
	}

	/**
	 * commit writes synchronously; any failure is swallowed, and the other setters below behave
	 * the same way.
	 */
	public static void SetSetting_Int(String key, String setname,  int value)
	{
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putInt(key, value);
		    editor.commit();    
		}
		catch (Exception e)
		{
			
		}
	}

	public static void SetSetting_Bool(String key, String setname,  boolean value)
	{
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putBoolean(key, value);
		    editor.commit();    
		}
		catch (Exception e)
		{
			
		}
	}

	public static void SetSetting_String(String key, String setname,  String value)
	{
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(key, value);
		    editor.commit();    
		    // Saving MC_guid also updates funHelper's support ID when funHelper exists.
		    if (key.equals("MC_guid") && SDLActivity.mSingleton.funHelper != null)
		    {
		    	SDLActivity.mSingleton.funHelper.SetSupportID(value);
		    }
		}
		catch (Exception e)
		{
			
		}
	}

	public static void RemoveSetting(String key, String setname)
	{
		try
		{
			SharedPreferences prefs;
			if (setname.equals(""))
				prefs = SDLActivity.mSingleton.getPreferences(0);
			else
				prefs = SDLActivity.mSingleton.getSharedPreferences(setname, 0);
			
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.remove(key);
		    editor.commit();    
		}
		catch (Exception e)
		{
			
		}
		
	}

	public static void blogRequest(int x, int y, int width, int height, int blogNum, String url){
		IntLog.d("MC_dev","Blog req1: " + blogNum + "url: " + url);
		SDLActivity.blogRequest(x, y, width, height, blogNum, url);
	}
		
	public static void helpRequest()
	{
	}
	
	public static void moreGamesRequestKorean()
	{
		SDLActivity.moreGamesRequestKorean();
	}
	
	/**
	 * Shown only when the more_games flag is 1; showOffers below depends likewise on
	 * offerwall_enable.
	 */
	public static void moreGamesRequest()
	{
		if (MoreGamesEnabled())
			SDLActivity.moreGamesRequest();
	}
	
	public static void showOffers()
	{
		if (OfferwallMoneyEnabled())
			SDLActivity.showOffers();
	}
	
	public static void EvtCall_ToggleEvent(int theEvent)
	{
	}
		
	public static void Upgr_SetGameState(int theState)
	{
		AutoUpgrade.SetGameState(theState);
	}
	
	public static void OnNotifications()
	{
		
	}
	
	public static void couponGetRequest(int tab, int x, int y, int width, int height, int tabToOpen)
	{
		SDLActivity.couponGetRequest(tab, x, y, width, height, tabToOpen);
	}
	
	public static void couponSetRequest(int x, int y, int width, int height)
	{
		SDLActivity.couponSetRequest(x, y, width, height);
	}
	
	public static void textInputRequest(String initialText)
	{
		SDLActivity.mSingleton.textInputRequest(initialText);
	}
	
	public static void paymentSetRequest(int tab, int x, int y, int width, int height)
	{
		SDLActivity.paymentSetRequest(tab, x, y, width, height);
	}
	
	/**
	 * Resets are counted only in the regular namespace, and GetResetCount returns 0 in any other.
	 */
	public static void AddResetCount()
	{
		if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_REGULAR)
		{
			try 
			{
				SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_Reset", 0);
			    int resCount = prefs.getInt("MC_reset", 0);
	
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("MC_reset", resCount + 1);
			    editor.commit(); 
			} 
			catch (Exception e) {}
		}
	}
	
	public static int GetResetCount()
	{
		if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_REGULAR)
		{
			try
			{
				return SDLActivity.mSingleton.getSharedPreferences("MyCountry_Reset", 0).getInt("MC_reset", 0);
			}
			catch (Exception e) {}
		}
		return 0;
	}
	
	/**
	 * Marks the item observer as having received; billingServerReceived below passes an order
	 * number to its server runner.
	 */
	public static void billingReceived()
	{
		SDLActivity.mSingleton.mItemObserver.received = true;
	}
	
	public static void billingServerReceived(int orderNumber)
	{
		SDLActivity.mSingleton.mItemObserver.serverRunner.Received(orderNumber);
	}

	/**
	 * The pixels are ARGB ints, width * height of them. The bitmap stays in mPicture for postPicture and
	 * for the Facebook photo upload.
	 */
	public static void savePicture(int[] piece, int width, int height)
	{
		mPicture = Bitmap.createBitmap(piece, width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * search 0 writes mPicture as a quality-100 JPEG to Pictures/rtk.jpg on external storage and
	 * retries in Download if that file cannot be opened; any other value does nothing. savePicture
	 * must have set mPicture first.
	 */
	public static void postPicture(int search)
	{
		if (search == 0)
		{
			File storageDir = Environment.getExternalStorageDirectory();
			try 
			{
	        	mPicture.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(storageDir.getAbsolutePath() + "/Pictures/rtk.jpg"));
			} 
			catch (FileNotFoundException e) 
			{
				try 
				{
		        	mPicture.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(storageDir.getAbsolutePath() + "/Download/rtk.jpg"));
				}
				catch (FileNotFoundException e1) 
				{
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The sign of pVolume raises or lowers the music stream by one step with the system volume UI
	 * shown (flag 1), and 0 changes nothing; 1000 is returned in every case.
	 */
	public static int soundVolume(int pSet, int pVolume)
	{
		try
		{
			if (pVolume > 0) 
				SDLActivity.mSingleton.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 1);
			else if (pVolume < 0) 
				SDLActivity.mSingleton.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 1000;
	}
	
	/**
	 * Stores the string as is under MC_items, replacing the previous value.
	 */
	public static void playerItems(String items)
	{
    	try 
	    {
        	SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_items", 0);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString("MC_items", items);
	    	editor.commit();
	    }
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * The old level defaults to 1, so a first call with level 1 fires no level-up, while a stored
	 * 5 followed by 6 fires OnLevelUpEvent(6).
	 */
	public static void playerLevelInfo2(int exp, int level, String info)
	{
		try
		{
			int aWasLevel = GetSetting_Int("MC_level", "MyCountry_level", 1);
	       	SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", 0);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("MC_level", level);
	    	editor.putInt("MC_exp", exp);
	    	editor.putString("MC_playerinfo", info);
	    	editor.commit();
			IntLog.d("REF", "Set level called: " + level);
	    	if (SDLActivity.mSingleton.funHelper != null)
	    	{
	    		SDLActivity.mSingleton.funHelper.SetLevel(level);
	    	}
	    	if (aWasLevel != level)
	    		ReferralHelper.OnLevelUpEvent(level);
		}
		catch (Exception e)
		{	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Overwrites all listed MyCountry_level keys in one commit and, unlike playerLevelInfo2, fires
	 * no level-up event.
	 */
	public static void playerLevelInfo(int exp, int level, int gd, int cb, int lumber, int rocks, int food, int planks, int stones, int meat, int sausage, int oil, int cbearned, int cbspent, String bisRating, String armyRating)
	{
		IntLog.d("REF", "Set level2 called: " + level);
 
    	try 
	    {
	       	SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", 0);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("MC_level", level);
	    	editor.putInt("MC_exp", exp);
	    	editor.putInt("MC_gd", gd);
	    	editor.putInt("MC_cb", cb);
	    	editor.putInt("MC_lumber", lumber);
	    	editor.putInt("MC_rocks", rocks);
	    	editor.putInt("MC_food", food);
	    	editor.putInt("MC_planks", planks);
	    	editor.putInt("MC_stones", stones);
	    	editor.putInt("MC_meat", meat);
	    	editor.putInt("MC_sausage", sausage);
	    	editor.putInt("MC_oil", oil);
	    	editor.putInt("MC_earned", cbearned);
	    	editor.putInt("MC_spent", cbspent);
	    	
	    	editor.putString("MC_bisrating", bisRating);
	    	editor.putString("MC_armyrating", armyRating);
	    	editor.commit();
	    	
	    }
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Puts higuid in bits 16 and up over lowguid, so 0x56 and 0x1234 give 0x561234;
	 * mcUpdateFriendStatus splits such a value back into its halves.
	 */
	public static void setLastGUID(int lowguid, int higuid)
	{
		mLastLoadedCityGUID = (higuid<<16 | lowguid);
	}
	
	public static long mLastLoadedCityGUID = 0;
	
	public static void FlowGameCurrency(int CB, int amount, int isSpent)
	{
	}
	
	public static void levelUpEvent(int level)
	{
	}
	
	public static void helpNeighbour()
	{
		IntLog.d("MC_dev", "helpNeighbour request");
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_COUPONGET_REQUEST, "");
	}

	
	public static void SetCurrentCB(int theCV)
	{
		PlayServiceHelper.PostToLB(theCV);
	}
	
	public static void ShowAmazonAchievements()
	{
		
	}
	
	public static void GiveAchivementNow(String theAchivement)
	{
		PlayServiceHelper.GiveAchivementNow(theAchivement);
	}
	
	public static void GiveAchivement(String theAchivement)
	{
		PlayServiceHelper.GiveAchivement(theAchivement);
	}

	public static void OpenAchivements(int theNum)
	{
		if (theNum == 0) //achievements
		{
			PlayServiceHelper.ShowAchievements();
		}
		
		if (theNum == 1) //leaderboards
		{
			PlayServiceHelper.ShowLeaderboards();
		}
		
		if (theNum == 2) //GoogleSignInOut
		{
			PlayServiceHelper.SignInOut();		
		}
	}
	
	public static int IsSigned()
	{
		if (PlayServiceHelper.IsSigned() == true)
		{
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * The edit box type for the pool; as an inner class it is created from run() with the SDLMain
	 * instance as its outer object.
	 */
	private class ManagedEditText extends EditText
	{
		public ManagedEditText(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		
		public ManagedEditText(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		public ManagedEditText(Context context)
		{
			super(context);
		}
		
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			// Wraps the framework's connection so backspaces can be seen; mutable true lets the
			// wrapped target be replaced later.
			return new ManagedInputConnection(super.onCreateInputConnection(outAttrs), true);
		}
		
		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event)
		{
			// Drop focus when the back key closes the keyboard
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				clearFocus();
			return super.dispatchKeyEventPreIme(event);
		}
		
		// Reports backspaces to the game, including on an empty field
		private class ManagedInputConnection extends InputConnectionWrapper
		{
			public ManagedInputConnection(InputConnection target, boolean mutable)
			{
				super(target, mutable);
			}
			
			@Override
			public boolean sendKeyEvent(KeyEvent event)
			{
				// DEL key events count on release only, so one key press reports one backspace.
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL && mainInit)
					mcOnTextBackspace();
				return super.sendKeyEvent(event);
			}
			
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength)
			{
				// A deletion of exactly one character before the cursor counts as a backspace, and
				// it arrives here even when the field is empty; larger deletions are not reported.
				if (beforeLength == 1 && afterLength == 0 && mainInit)
					mcOnTextBackspace();
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		}
	}
}
