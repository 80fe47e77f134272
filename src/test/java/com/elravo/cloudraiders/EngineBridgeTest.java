/*
 * Robolectric tests that start SDLActivity with the engine's native entry points replaced by
 * shadows. Each shadow appends a text line to a shared calls list. The tests then check those
 * lines after driving input, ads, the overlay, sound, pictures and analytics from the Java side.
 * Setup makes the activity publish its surface and calls surfaceCreated by hand. It then waits
 * until the engine thread enters the shadowed nativeInit, which blocks on a latch. Teardown
 * releases that latch, joins the thread and resets the static state the tests changed.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elravo.fzmobile.fzview.NativeHelper;
import com.elravo.fzmobile.service.FzService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What passes between the running game and the engine: input through SDLSurface, offers and video
 * ads, sound, pictures, the overlay's native renderer, analytics events and the log level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineBridgeTest.Engine.class, EngineBridgeTest.EngineActivity.class, EngineBridgeTest.Renderer.class})
public class EngineBridgeTest {

	// Shared by all shadows and the test. It is synchronized because the engine thread and the
	// test thread both append to it.
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Implements(SDLMain.class)
	public static class Engine {
		/**
		 * Each shadow records one line with its arguments, so tests can compare whole sequences.
		 * The "mc" lines tell these engine calls apart from SDLActivity's own native input calls.
		 */
		@Implementation protected static void mcNativeTouch(int a, float x, float y, float p, int id) { calls.add("mcTouch " + a + " " + x + "," + y + " " + id); }
		@Implementation protected static void mcSetUnobscuredRect(int l, int t, int r, int b) { calls.add("rect " + l + " " + t + " " + r + " " + b); }
		@Implementation protected static void mcScreenEvent(int e) { calls.add("screen " + e); }
		@Implementation protected static void mcResize(int w, int h) { calls.add("mcResize " + w + "x" + h); }
		@Implementation protected static void mcRenderRestore() { calls.add("restore"); }
		@Implementation protected static void mcPauseEvent(int p) { calls.add("pause " + p); }
		@Implementation protected static void mcVideoLoad(String unit, int session, int wish) { calls.add("video " + unit + " " + session + " " + wish); }
	}

	/** The engine's main loop runs until the test ends it; its input entry points record. */
	@Implements(SDLActivity.class)
	public static class EngineActivity extends ShadowActivity {
		/**
		 * Counted down once when the engine thread enters nativeInit, which tells setup that the
		 * main loop is running.
		 */
		static CountDownLatch entered;
		/**
		 * Keeps nativeInit, and therefore the engine thread, waiting until teardown counts this
		 * down. The 30 s timeout stops a failed test from holding the thread forever.
		 */
		static CountDownLatch release;

		@Implementation protected static void nativeInit() throws InterruptedException {
			entered.countDown();
			release.await(30, TimeUnit.SECONDS);
		}
		@Implementation protected static void onNativeTouch(int a, float x, float y, float p, int id) { calls.add("touch " + a + " " + x + "," + y + " " + id); }
		@Implementation protected static void onNativeKeyDown(int k) { calls.add("keyDown " + k); }
		@Implementation protected static void onNativeKeyUp(int k) { calls.add("keyUp " + k); }
		@Implementation protected static void onNativeResize(int w, int h, int f) { calls.add("resize " + w + "x" + h + " " + Integer.toHexString(f)); }
		@Implementation protected static void onNativeAccel(float x, float y, float z) { calls.add("accel " + x + " " + y + " " + z); }
	}

	/** The overlay's native renderer: it has a window open. */
	@Implements(NativeHelper.class)
	public static class Renderer {
		/**
		 * Records the call and returns 1. The back-key test expects OnKeyDown to return true once
		 * the renderer version is set.
		 */
		@Implementation protected static int nativeCloseAll() { calls.add("closeAll"); return 1; }
	}

	private ActivityController<SDLActivity> controller;
	private SDLActivity activity;
	private ServiceController<FzService> service;

	@Before
	public void launch() throws Exception {
		// Static state survives between tests in the same process, so each test first resets the
		// list, the latches and the SDLMain/SDLActivity flags.
		calls.clear();
		EngineActivity.entered = new CountDownLatch(1);
		EngineActivity.release = new CountDownLatch(1);
		SDLMain.mVideoEnded = false;
		SDLMain.mSurfaceCreated = false;
		SDLActivity.mSurface = null;
		controller = Robolectric.buildActivity(SDLActivity.class).create();
		activity = controller.get();
		activity.findViewById(R.id.SurfaceView).performClick();
		controller.start().resume().visible();
		// The surface is published asynchronously after create, so this loop keeps draining the
		// looper until it appears.
		while (SDLActivity.mSurface == null)
			step();
		// Robolectric creates no real surface, so the callback is invoked by hand. After it, the
		// engine thread reaches nativeInit.
		SDLActivity.mSurface.surfaceCreated(SDLActivity.mSurface.getHolder());
		assertTrue(EngineActivity.entered.await(10, TimeUnit.SECONDS));
		step();
	}

	@After
	public void endEngine() throws Exception {
		// Releases nativeInit before joining so the engine thread can finish. The 10 s join bound
		// keeps a stuck thread from blocking teardown.
		EngineActivity.release.countDown();
		activity.mSDLThread.join(10000);
		step();
		controller.pause().stop().destroy();
		if (service != null)
			service.destroy();
		// Restores the statics the tests change: logging off, renderer version 0 and surface focus
		// true, so the next test starts as setup expects.
		Arrays.fill(IntLog.logEnabled, false);
		NativeHelper.setRendererVersion(0);
		SDLSurface.mHasFocusNow = true;
	}

	// Runs the work already posted to the main looper, then sleeps 10 ms to give background
	// threads time to post more.
	private static void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	/** What reached the engine but the visible area, which each layout pass reports. */
	private static List<String> engine() {
		List<String> out = new ArrayList<String>();
		// Iteration over a synchronizedList has to hold the list's own lock, so the copy is made
		// inside this block.
		synchronized (calls) {
			for (String call : calls)
				if (!call.startsWith("rect "))
					out.add(call);
		}
		return out;
	}

	/** The engine says the game is loaded: the overlay joins, bound to its service. */
	private void loadOverlay() throws Exception {
		service = Robolectric.buildService(FzService.class).create();
		// Makes Robolectric answer a bindService for FzService with this service's binder, so the
		// overlay binds to the service built in the test.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, FzService.class),
				new ComponentName(activity, FzService.class), service.get().onBind(null));
		// Called only after the binding is set up, so the overlay finds the service when the game
		// reports it is loaded.
		SDLMain.gameLoaded();
		step();
	}

	@Test
	public void inputReachesTheEngine() throws Exception {
		SDLSurface surface = SDLActivity.mSurface;
		// the window's layout reported the visible area: the whole surface, no bar over it
		assertTrue(calls.contains("rect 0 0 " + surface.getWidth() + " " + surface.getHeight()));
		calls.clear();
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// a second finger: it goes down, the first one moves
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
		// ACTION_POINTER_DOWN with pointer index 1 packed into the action bits. The expected lines
		// show the engine receiving action 2 for pointer 0 at its old place, then action 0 for
		// pointer 1.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each input reaches SDLActivity's touch entry first and then mcNativeTouch with the same
		// arguments.
		assertEquals(Arrays.asList("touch 0 10.0,20.0 0", "mcTouch 0 10.0,20.0 0", "touch 2 10.0,20.0 0", "mcTouch 2 10.0,20.0 0",
				"touch 0 30.0,40.0 1", "mcTouch 0 30.0,40.0 1"), engine());

		calls.clear();
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		SensorManager sensors = (SensorManager) activity.getSystemService("sensor");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0.5f, 9.5f, 1.5f}).build());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		surface.onWindowFocusChanged(false);
		// Losing focus clears the static focus flag, which endEngine sets back to true.
		assertFalse(SDLSurface.mHasFocusNow);
		surface.onWindowFocusChanged(true);
		// KEYCODE_A is 29, and the resize line shows the surface format flag in hex. Regaining
		// focus adds restore, pause 0 and screen 1 after the resize.
		assertEquals(Arrays.asList("keyDown 29", "keyUp 29", "accel 0.5 9.5 1.5", "resize 800x480 86462004", "mcResize 800x480",
				"restore", "pause 0", "screen 1"), engine());
	}

	@Test
	public void offersAndVideoAds() throws Exception {
		SDLMain.jni_VideoLoad("reward", "", 7);
		// The expected line shows the engine receiving the unit, then 7 as the session and 0 as
		// the last value.
		assertEquals(Arrays.asList("video reward 7 0"), engine());

		loadOverlay();
		calls.clear();
		SDLMain.showOffers();
		step();
		assertTrue(engine().isEmpty()); // the offer wall is switched off
		// With offerwall_enable set to 1 in the MyCountry_flags preferences, the next showOffers
		// opens the overlay.
		activity.getSharedPreferences("MyCountry_flags", 0).edit().putInt("offerwall_enable", 1).commit();
		SDLMain.showOffers();
		step();
		assertEquals(Arrays.asList("pause 1"), engine()); // the overlay shows over the paused game
	}

	@Test
	public void overlayBackGoesToTheNativeRendererWindow() throws Exception {
		loadOverlay();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no renderer version set, back is not consumed. After version 1 it is consumed and
		// the native windows get closed.
		assertFalse(activity.funHelper.OnKeyDown(KeyEvent.KEYCODE_BACK, back));
		NativeHelper.setRendererVersion(1);
		assertTrue(activity.funHelper.OnKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(calls.contains("closeAll"));
	}

	@Test
	public void soundAndPictures() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService("audio");
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The expected values show +3 raising the music stream one step, from 5 to 6, and
		// returning 1000. The later -3 call brings it back to 5.
		assertEquals(1000, SDLMain.soundVolume(0, 3));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SDLMain.soundVolume(0, -3);
		SDLMain.soundVolume(0, 0);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/rtk.jpg");
		shot.getParentFile().mkdirs();
		int[] pixels = new int[4 * 3];
		Arrays.fill(pixels, 0xff3366cc);
		// A 4×3 picture of one opaque colour. postPicture(1) writes nothing to Pictures/rtk.jpg,
		// while postPicture(0) writes a non-empty file.
		SDLMain.savePicture(pixels, 4, 3);
		SDLMain.postPicture(1);
		assertFalse(shot.exists());
		SDLMain.postPicture(0);
		assertTrue(shot.length() > 0);
	}

	@Test
	public void analyticsEventsAndLogLevel() throws Exception {
		SDLMain.jni_ReportScreen("Shop");
		assertTrue(ShadowLog.getLogsForTag("REF").isEmpty()); // logging is off until the engine sets a level
		// Setting this level turns on the REF messages that are checked below.
		SDLMain.jni_SetLogLevel("w-d");
		SDLMain.jni_SetCurrentSocnet("fb");
		SDLMain.jni_ReportScreen("Shop");
		SDLMain.playerLevelInfo2(120, 4, "info");
		SDLMain.playerLevelInfo2(130, 4, "info");
		SDLMain.mcLoadStep(3);
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REF"))
			logged.add(item.msg);
		// The screen line appears only once a level is set. The first playerLevelInfo2 logs both
		// the set and the level-up; the second, with the same level 4, logs only the set.
		assertEquals(Arrays.asList("Socnet: fb", "Screen: Shop", "Set level called: 4", "Level up: 4", "Set level called: 4"), logged);
		// The load step ends up in CrashStats rather than in the engine's call list.
		assertEquals(3, CrashStats.mLoadStep);

		activity.getSharedPreferences("MyCountry_guid", 0).edit().putString("MC_guid", "g-9").commit();
		SDLMain.sendFlurryRequest("buy", "&item=3");
		String request = null;
		// The request is built off the test thread, so this polls for up to about 5 seconds for
		// the log line with the final request.
		for (int i = 0; i < 500 && request == null; i++) {
			Thread.sleep(10);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MC_dev"))
				if (item.msg.startsWith("flurry final request: "))
					request = item.msg;
		}
		// The request starts with sid= and ends with the stored guid followed by the extra
		// parameters exactly as given.
		assertTrue(request, request.startsWith("flurry final request: sid=") && request.endsWith("&guid=g-9&item=3"));
	}
}
