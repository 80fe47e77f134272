/*
 * Starts SDLActivity the way the system does, with shadows standing in for the engine's natives.
 * Engine records each native call as a string, and EngineInit makes nativeInit block on a latch so
 * the engine thread keeps running for the length of a test. launch idles the main looper until the
 * surface exists, creates the surface by hand and waits until nativeInit is entered. endEngine
 * releases the latch and joins mSDLThread. Each test drives one group of SDLMain jobs (text boxes,
 * files, settings, device facts, dialogs, licence) and checks what reached the engine or the
 * views.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The jobs SDLMain does for the engine, with the game started as SDLActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SDLMainJobsTest.Engine.class, SDLMainJobsTest.EngineInit.class})
public class SDLMainJobsTest {

	/** What reached the engine. */
	@Implements(SDLMain.class)
	public static class Engine {
		/**
		 * Synchronized because the natives are called from both the engine thread and the UI
		 * thread.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Holds the last buffer handed to fetchFile, for filesAndSaves to compare.
		 */
		static byte[] fetched;

		@Implementation protected static void registerEnv() { calls.add("registerEnv"); }
		@Implementation protected static void mcNewIntent(String s) { calls.add("mcNewIntent " + s); }
		@Implementation protected static void mcOnTextInput(String s) { calls.add("mcOnTextInput " + s); }
		@Implementation protected static void mcOnTextChange(int id, String s) { calls.add("mcOnTextChange " + id + " " + s); }
		@Implementation protected static void mcSetAvailableLanguage(int l) { calls.add("mcSetAvailableLanguage " + l); }
		@Implementation protected static void onConnectionRetry() { calls.add("onConnectionRetry"); }
		@Implementation protected static void onErrorRestart() { calls.add("onErrorRestart"); }
		@Implementation protected static void fetchFile(byte[] data) { fetched = data; }
		@Implementation protected static void mcSetFriendStatus(int low, int hi, int status) { calls.add("mcSetFriendStatus " + low + " " + hi + " " + status); }
		/**
		 * Records which thread it ran on, so the intro test can require every end to happen on the
		 * UI thread.
		 */
		@Implementation protected static void VideoEnded() {
			SDLMain.mVideoEnded = true;
			calls.add("VideoEnded " + (Looper.myLooper() == Looper.getMainLooper() ? "on the UI thread" : "off it"));
		}
	}

	/** The engine's main loop: runs until the test ends it. */
	@Implements(SDLActivity.class)
	public static class EngineInit extends ShadowActivity {
		/**
		 * Counted down once nativeInit starts, so launch knows the engine thread is running.
		 */
		static CountDownLatch entered;
		/**
		 * Opening this latch lets nativeInit return, which ends the engine loop; the 30 s cap
		 * stops a failed test from hanging.
		 */
		static CountDownLatch release;

		@Implementation
		protected static void nativeInit() throws InterruptedException {
			entered.countDown();
			release.await(30, TimeUnit.SECONDS);
		}
	}

	private ActivityController<SDLActivity> controller;
	private SDLActivity activity;

	@Before
	public void launch() throws Exception {
		// Clears static state left by earlier tests, since the new activity reads these fields.
		Engine.calls.clear();
		EngineInit.entered = new CountDownLatch(1);
		EngineInit.release = new CountDownLatch(1);
		SDLMain.mVideoEnded = false;
		SDLMain.mSurfaceCreated = false;
		SDLActivity.mSurface = null;
		// The extra should reach the engine as "mcNewIntent cr_promo=spring".
		controller = Robolectric.buildActivity(SDLActivity.class, new Intent().putExtra("cr_promo", "spring")).create();
		activity = controller.get();
		// The tap comes before start, so this launch's video ends from the tap rather than from
		// its timeout.
		activity.findViewById(R.id.SurfaceView).performClick(); // the player taps the intro video
		controller.start().resume().visible();
		// Idles until the activity has set mSurface.
		while (SDLActivity.mSurface == null)
			step();
		// Robolectric does not create a real surface, so the callback is called here, after which
		// nativeInit is awaited.
		SDLActivity.mSurface.surfaceCreated(SDLActivity.mSurface.getHolder());
		assertTrue(EngineInit.entered.await(10, TimeUnit.SECONDS));
	}

	@After
	public void endEngine() throws Exception {
		EngineInit.release.countDown();
		// Joins with a 10 s limit, then steps once to flush the UI work the shutdown posted.
		activity.mSDLThread.join(10000);
		step();
	}

	// Idles the main looper, then sleeps 10 ms so other threads can post their work.
	private static void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	private static void clickOk(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
	}

	@Test
	public void startRunsTheEngineAndEndsWithIt() throws Exception {
		assertTrue(Engine.calls.contains("registerEnv"));
		assertTrue(Engine.calls.contains("mcNewIntent cr_promo=spring"));
		// A null delayedIntent shows the launch intent was delivered at once rather than held.
		assertEquals(null, SDLActivity.delayedIntent);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof SDLSurface);
		assertEquals(16, SDLMain.editBoxes.size());
		assertTrue(SDLMain.mainInit);

		// A push arriving while the game runs goes straight to the engine
		controller.newIntent(new Intent().putExtra("cr_gift", "7"));
		assertTrue(Engine.calls.contains("mcNewIntent cr_gift=7"));

		// Releasing nativeInit ends the engine, after which mainInit must be false and the
		// activity finishing.
		EngineInit.release.countDown();
		activity.mSDLThread.join(10000);
		assertFalse(SDLMain.mainInit);
		assertTrue(activity.isFinishing());
	}

	/** The launch's tapped intro video is not ended again by its 5 s timeout, and the timeout ends
	 *  a video that never started on the UI thread, beside the player's callbacks. */
	@Test
	public void introVideoEndsOnceOnTheUiThread() throws Exception {
		// A second video that is never tapped; the loop waits up to 1000 steps for its timeout to
		// set mCalledEnd. The two expected ends are this one and the one from launch's tap.
		ShowVideoSplash untapped = new ShowVideoSplash(Robolectric.buildActivity(SDLActivity.class).get());
		for (int i = 0; i < 1000 && !untapped.mCalledEnd; i++)
			step();
		List<String> ends = new ArrayList<String>(Engine.calls);
		ends.removeIf(c -> !c.startsWith("VideoEnded"));
		assertEquals(List.of("VideoEnded on the UI thread", "VideoEnded on the UI thread"), ends);
	}

	@Test
	public void textBoxes() throws Exception {
		int id = SDLMain.jni_Text_Create();
		// Ids are 1-based: id n is editBoxes index n - 1.
		EditText box = SDLMain.editBoxes.get(id - 1);
		assertEquals(View.VISIBLE, box.getVisibility());
		SDLMain.jni_Text_SetText(id, "Raider");
		SDLMain.jni_Text_SetPosition(id, 100, 50);
		assertEquals("Raider", box.getText().toString());
		assertEquals(100f, box.getX(), 0);
		assertTrue(Engine.calls.contains("mcOnTextChange " + id + " Raider"));

		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Engine.calls.contains("mcOnTextInput Raider"));

		SDLMain.jni_Text_SetInputType(id, 1);
		EditorInfo told = new EditorInfo();
		box.onCreateInputConnection(told);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, told.inputType);
		SDLMain.jni_Text_SetInputType(id, 2);
		box.setText("");
		// With input type 2, "Jo-hn!42" is committed as "John42", with "-" and "!" dropped.
		box.onCreateInputConnection(told).commitText(new SpannableString("Jo-hn!42"), 1); // as a keyboard commits it
		assertEquals("John42", box.getText().toString());

		SDLMain.jni_Text_Destroy(id);
		assertEquals(View.INVISIBLE, box.getVisibility());
		// A destroyed id is given out again by the next create.
		assertEquals(id, SDLMain.jni_Text_Create());
		SDLMain.jni_Text_Destroy(id);
	}

	@Test
	public void filesAndSaves() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(zipped);
		gz.write("city data".getBytes("UTF-8"));
		gz.close();
		FileOutputStream out = activity.openFileOutput("city.gz", 0);
		out.write(zipped.toByteArray());
		out.close();
		// The file is stored gzip-compressed, and fetchFile must receive the uncompressed "city
		// data" bytes.
		SDLMain.loadFile("city.gz", 1, 0, 0, 0);
		assertArrayEquals("city data".getBytes("UTF-8"), Engine.fetched);

		assertEquals(0, SDLMain.saveExists("save.bin"));
		out = activity.openFileOutput("save.bin", 0);
		out.write(new byte[] {1, 2, 3});
		out.close();
		assertEquals(1, SDLMain.saveExists("save.bin"));
		// Only the plain name exists, so a path under "maps/" is not found.
		assertEquals(0, SDLMain.saveExists("maps/save.bin"));
		SDLMain.backupOldSave(3);
		// backupOldSave(3) leaves a 3-byte save_v3.bin, the same length as the three bytes written
		// to save.bin.
		assertEquals(3, activity.getFileStreamPath("save_v3.bin").length());
		SDLMain.removeSaveFiles("");
		assertEquals(0, SDLMain.saveExists("save.bin"));

		SDLMain.jni_mkdir("docs/shots");
		assertTrue(new File(activity.getFilesDir(), "docs/shots").isDirectory());
	}

	@Test
	public void settingsAndFlags() {
		// An empty group name and the named "MyCountry_user" file both store values and read them
		// back.
		SDLMain.SetSetting_Int("gold", "", 40);
		SDLMain.SetSetting_String("name", "MyCountry_user", "Ann");
		assertEquals(40, SDLMain.GetSetting_Int("gold", "", 0));
		assertEquals("Ann", SDLMain.GetSetting_String("name", "MyCountry_user", ""));
		SDLMain.RemoveSetting("gold", "");
		assertEquals(-1, SDLMain.GetSetting_Int("gold", "", -1));

		SDLMain.mcSetFlag(7, 5);
		assertEquals(5, SDLActivity.mPresentsCount);
		// Flag 10 sets the player level. Once "block_save_send" is 1, flag 10 with 13 leaves the
		// level at 12.
		SDLMain.mcSetFlag(10, 12);
		assertEquals(12, SDLMain.getPlayerLevel());
		activity.getSharedPreferences("MyCountry_flags", 0).edit().putInt("block_save_send", 1).commit();
		SDLMain.mcSetFlag(10, 13);
		assertEquals(12, SDLMain.getPlayerLevel());

		SDLMain.setLastGUID(0x1234, 0x56);
		// 0x1234 is 4660 and 0x56 is 86, which gives the expected "mcSetFriendStatus 4660 86 2".
		SDLMain.mcUpdateFriendStatus(SDLMain.mLastLoadedCityGUID, 2);
		assertTrue(Engine.calls.contains("mcSetFriendStatus 4660 86 2"));
	}

	@Test
	public void deviceFactsAndLanguage() {
		assertEquals("1", SDLMain.jni_getBundleVersionCode());
		assertEquals(1, SDLMain.jni_SchemeExists(activity.getPackageName()));
		assertEquals(0, SDLMain.jni_SchemeExists("com.example.none"));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:aa:bb:cc");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("667284162dbfc0019ec0cbb508b30a1088e01e83", SDLMain.jni_getMacHash()); // SHA-1 of the MAC
		// The referrer broadcast is aimed at the app's own package; idling delivers it before
		// jni_getRef is read.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "utm_source=friend"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=friend", SDLMain.jni_getRef());
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			SDLMain.GrabLanguage();
			assertEquals("zh-Hans", SDLMain.jni_getCurrentLocale());
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
			SDLMain.GrabLanguage();
		} finally {
			Locale.setDefault(before);
		}
		// Each of the two locale changes reports its language exactly once.
		assertEquals(1, Collections.frequency(Engine.calls, "mcSetAvailableLanguage 15"));
		assertEquals(1, Collections.frequency(Engine.calls, "mcSetAvailableLanguage 16"));
	}

	@Test
	public void dialogsTheEngineAsksFor() throws Exception {
		// Each dialog is shown through posted work, so the test steps before it reads the latest
		// dialog.
		SDLMain.jni_ShowConnectionErrorRetry();
		step();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Engine.calls.contains("onConnectionRetry"));

		SDLMain.jni_ShowErrorRestart("Oops", "Start again", "Go");
		step();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Start again", shadowOf(dialog).getMessage().toString());
		assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		clickOk(dialog);
		assertTrue(Engine.calls.contains("onErrorRestart"));

		SDLMain.jni_ShowUpdateWindow("market://details?id=x", "New", "Update now", "OK");
		step();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());

		SDLMain.jni_ShowToSPP("de", "", 1);
		step();
		WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Language "de" loads the asset page pp_de.html; the open below throws if that asset is
		// missing.
		assertEquals("file:///android_asset/pp_de.html", shadowOf(page).getLastLoadedUrl());
		activity.getAssets().open("pp_de.html").close();

		SDLMain.textInputRequest("Hero");
		step();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Engine.calls.contains("mcOnTextInput Hero"));
	}

	@Test
	public void licenceRefusedBlocksTheGame() {
		// In this environment the licence check is refused: jni_IsLicOK gives -2 and an ImageView
		// replaces the game surface.
		assertEquals(0x0231, SDLMain.jni_GetLicCode());
		assertEquals(-2, SDLMain.jni_IsLicOK());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof ImageView);
	}
}
