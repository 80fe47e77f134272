/*
 * Drives the in-game overlay end to end under Robolectric, with a local HttpServer on a free port
 * as the overlay's server and shadows that record what reaches the engine, the native renderer and
 * each web view. setUp must run first: it points ReferralHelper at that server, clears the shared
 * engine log, routes every bindService for FzService to one service instance and stores a FzUDID
 * for the host. Most tests then call startGame, startService and often deliverInit in that order,
 * and play the page side by calling the views' JavaScript interfaces and reading the URLs and data
 * the views were given. Static state outlives a test, so tearDown stops the game, service and
 * server and restores Constants.GCM_CLICK_CALLBACK_URI.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.NativeHelper;
import com.elravo.fzmobile.gcm.PushMessager;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.webview.JSWebView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The overlay as SDLMain.gameLoaded() joins it: FunHelper, FzView and its controllers, FzService.
 * Robolectric runs no JavaScript, so the test plays the pages: it calls the FzClient and
 * browserObject objects the views were given and reads the javascript: URLs they were sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FunOverlayTest.Engine.class, FunOverlayTest.RecordingWebView.class, FunOverlayTest.Renderer.class})
public class FunOverlayTest {

	/** What reached the engine. */
	@Implements(SDLMain.class)
	public static class Engine {
		/**
		 * Synchronized because the game thread and a renderer thread add entries while the test
		 * reads. Readers iterate under its lock, as engine() does. Each entry is the call's word
		 * followed by its arguments, so mcPauseEvent(1) is logged as "pause 1".
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		@Implementation protected static void mcPauseEvent(int opened) { calls.add("pause " + opened); }
		@Implementation protected static void mcSetBonus(int a, int b) { calls.add("bonus " + a + " " + b); }
		@Implementation protected static void mcBonusesAdded() { calls.add("bonusesAdded"); }
		@Implementation protected static void mcSetFlags(int flag, int value) { calls.add("flags " + flag + " " + value); }
	}

	/** The overlay's native renderer: it runs each script it is given. */
	@Implements(NativeHelper.class)
	public static class Renderer {
		/**
		 * Logs into the same list as the engine calls and returns 1 without running anything.
		 * rendererScriptsAreCachedAsServed counts these "script" entries to know that both
		 * runScriptResource calls got this far.
		 */
		@Implementation protected static int nativeRunScriptResource(String name) { Engine.calls.add("script " + name); return 1; }
	}

	/** Keeps every URL a web view was given (ShadowWebView keeps only the last). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * One list per shadow, so one per web view. The override still calls the parent, which
		 * keeps getLastLoadedUrl working as well.
		 */
		final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
		@Implementation @Override protected void loadUrl(String url) { urls.add(url); super.loadUrl(url); }
	}

	// Each request's path, plus "?" and the raw query when that is non-empty, in arrival order.
	// The server's threads fill it.
	private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String host;
	private Application app;
	private ServiceController<FzService> service;
	private ActivityController<SDLActivity> game;
	private FzView fzView;
	private List<ServiceConnection> overlayConnections;
	// Kept so that tearDown can put back the static URI that
	// pushMessageNotificationTapLaunchesGameThroughService replaces.
	private final URI pushServer = Constants.GCM_CLICK_CALLBACK_URI;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; host is built from the bound port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The catch-all context answers 200 with a small page naming the path, so any page the
		// overlay asks for loads. A test's more specific context, such as "/static/batch", takes
		// precedence for its own prefix.
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			served.add(uri.getPath() + (uri.getRawQuery() == null || uri.getRawQuery().isEmpty() ? "" : "?" + uri.getRawQuery()));
			byte[] body = ("<html>page " + uri.getPath() + "</html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
		// The overlay takes its server, key and secret from these static fields. The trailing
		// slash matters because tests compare against host + "/".
		ReferralHelper.mRef_FunServer = host + "/";
		ReferralHelper.mRef_FunKey = "key";
		ReferralHelper.mRef_FunSecret = "secret";
		// The log is static and would otherwise still hold calls from the previous test.
		Engine.calls.clear();
		app = RuntimeEnvironment.getApplication();

		// bindService hands out the service's own binder
		service = Robolectric.buildService(FzService.class).create();
		// Without this mapping Robolectric's bindService connects to nothing. With it, every bind
		// for FzService receives the binder of the service built above, so the overlay and the
		// test work with the same instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FzService.class),
				new ComponentName(app, FzService.class), service.get().onBind(null));
		// the device already has its FzUDID for this host, so the service thread binds nothing
		app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).edit().putString(
				FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(URI.create(host + "/"))), "udid-1").commit();
	}

	@After
	public void tearDown() {
		// game is null when a test never called startGame, or when a test already destroyed the
		// activity and cleared the field.
		if (game != null)
			game.pause().stop().destroy();
		service.destroy();
		server.stop(0);
		Constants.GCM_CLICK_CALLBACK_URI = pushServer;
	}

	/** The game starts, its thread puts up the game surface once the intro video ends, and then the
	 *  engine says the game is loaded. */
	private void startGame() throws InterruptedException {
		// The stored level reappears later as javascript:jsBridge.setPlayerLevel(1000); in the
		// hidden page.
		app.getSharedPreferences("MyCountry_level", 0).edit().putInt("MC_level", 1000).commit();
		// Both statics are reset so that the wait below is for this run's surface and not for one
		// left by an earlier test.
		SDLMain.mVideoEnded = false;
		SDLActivity.mSurface = null;
		game = Robolectric.buildActivity(SDLActivity.class).create();
		// The click ends the intro video. Only after that does the game thread create the surface.
		game.get().findViewById(R.id.SurfaceView).performClick(); // the player taps the intro video
		game.start().resume().visible();
		// The surface comes from another thread, so this polls with real sleeps and idles the main
		// looper each round. The loop has no time limit.
		while (SDLActivity.mSurface == null) {
			idle();
			Thread.sleep(10);
		}
		// Snapshot taken before gameLoaded, so that the removeAll below leaves exactly the
		// connections the overlay made.
		List<ServiceConnection> before = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		SDLMain.gameLoaded();
		idle();
		overlayConnections = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		overlayConnections.removeAll(before);
		// If several FzView children were present, the last one found would be kept.
		ViewGroup content = game.get().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof FzView)
				fzView = (FzView) content.getChildAt(i);
		assertNotNull("overlay attached", fzView);
	}

	/** Hands FzService the intent FunHelper started it with. */
	private void startService() {
		// Skips started-service intents that lack KEY_SETTINGS. assertNotNull fails the test if
		// the queue runs out before FunHelper's intent is found.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
			assertNotNull(started);
		} while (!started.hasExtra("KEY_SETTINGS"));
		// Delivers that intent to the shared service as start id 1.
		service.withIntent(started).startCommand(0, 1);
	}

	/** What FzService does once logged in: state authorized, onInit to each listener. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void deliverInit() throws Exception {
		// The type of state is read at run time, which is why the raw Class cast is needed for
		// Enum.valueOf.
		Field state = FzService.class.getDeclaredField("state");
		state.setAccessible(true);
		state.set(service.get(), Enum.valueOf((Class) state.getType(), "AUTHORIZED"));
		Field listeners = FzService.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// Calls onInit on every listener registered so far, which includes the overlay's
		// controllers.
		for (FzServiceListener listener : (List<FzServiceListener>) listeners.get(service.get()))
			listener.onInit();
		// The listeners' work is posted to the main looper, so idling runs it before the test
		// asserts anything.
		idle();
	}

	/** The engine calls starting with the given word (the game thread makes others meanwhile). */
	private static List<String> engine(String... words) {
		// Matching is by prefix: engine("flags 1004") would also match a call for a flag whose
		// number starts with 1004. The entries keep the order they were logged in.
		List<String> out = new ArrayList<String>();
		synchronized (Engine.calls) {
			for (String call : Engine.calls)
				for (String word : words)
					if (call.startsWith(word))
						out.add(call);
		}
		return out;
	}

	private static void idle() {
		// Runs only the main-looper tasks that are already due. Delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 15 s of real time. Each round idles the main looper before checking the condition, so
		// work posted by other threads is counted, and then sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static RecordingWebView web(JSWebView view) {
		// Returns a RecordingWebView because @Config registers that shadow for WebView.
		return Shadow.extract(view);
	}

	/** Calls what the view's page calls on FzClient. */
	private static void js(JSWebView view, String name, Object... args) throws Exception {
		// The object the view registered under the name "FzClient".
		Object client = web(view).getJavascriptInterface("FzClient");
		// Walks up the superclasses because getDeclaredMethods covers only one class. The first
		// method with the right name and argument count is invoked, except that an overload whose
		// first parameter is a JSONArray is skipped, so a String argument reaches the String
		// overload. Boxed arguments such as 1500 are unboxed for int parameters by reflection.
		for (Class<?> c = client.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length
						&& (args.length == 0 || !m.getParameterTypes()[0].equals(org.json.JSONArray.class))) {
					m.setAccessible(true);
					m.invoke(client, args);
					return;
				}
		// Reached only when no method in the class chain matched.
		fail("no FzClient." + name);
	}

	/** The overlay's layers: 0 hidden, 1 event, 2 main, 3 loading, 4 notification. */
	@SuppressWarnings("unchecked")
	private <V extends View> V layer(int i) {
		// The layers are the children of fzView's first child, in the index order given above. The
		// cast is unchecked, so a wrong type fails at the caller's assignment.
		return (V) ((ViewGroup) fzView.getChildAt(0)).getChildAt(i);
	}

	private String fetch(String url) throws Exception {
		// A plain GET, so that the answer handed to the view has the real body the local server
		// sent.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The ajax page a view was given does its request and hands the answer to browserObject. */
	private String playAjax(JSWebView view) throws Exception {
		// The ajax page is given with loadDataWithBaseURL. The pattern captures the first two
		// string arguments of its onAjaxSuccess call: the base, which must be the host, and the
		// URL to fetch.
		ShadowWebView.LoadDataWithBaseURL ajax = web(view).getLastLoadDataWithBaseURL();
		assertEquals(host, ajax.baseUrl);
		Matcher m = Pattern.compile("onAjaxSuccess\\(\"([^\"]*)\",\"([^\"]*)\"").matcher(ajax.data);
		assertTrue(ajax.data, m.find());
		assertEquals(host, m.group(1));
		// The test then does what the page's script would do: it fetches the URL and passes base,
		// URL and body to browserObject.onAjaxSuccess.
		String url = m.group(2);
		((JSWebView) web(view).getJavascriptInterface("browserObject")).onAjaxSuccess(m.group(1), url, fetch(url));
		idle();
		// Once the answer is handled, the view must have loaded it with the fetched URL as its
		// base URL.
		assertEquals(url, web(view).getLastLoadDataWithBaseURL().baseUrl);
		return url;
	}

	@Test
	public void overlayAttachesAndLoadsHiddenPageAfterInit() throws Exception {
		startGame();
		startService();
		idle();
		// Checks that, by this point, the engine has received flag 1004 with value 0 at least
		// once.
		assertTrue(engine("flags 1004").contains("flags 1004 0"));
		JSWebView hidden = layer(0);
		// Nothing is loaded into the hidden page before onInit.
		assertTrue(web(hidden).urls.isEmpty());

		deliverInit();
		// onInit causes exactly one load, of host/scripts.
		assertEquals(Collections.singletonList(host + "/scripts"), web(hidden).urls);
		// the page's script is ready: the start call and the level PushView queued reach it
		js(hidden, "onJsMessage", "fzclient_ready");
		idle();
		assertTrue(web(hidden).urls.toString(), web(hidden).urls.contains("javascript:onSDKStart();"));
		assertTrue(web(hidden).urls.toString(), web(hidden).urls.contains("javascript:jsBridge.setPlayerLevel(1000);"));
		// the native renderer, from its own thread, runs script in the game's hidden page
		Thread renderer = new Thread(() -> NativeHelper.runJsInInvisibleWebView("rendererReady();"));
		// join makes sure the call was made before idle runs whatever it posted to the main
		// looper.
		renderer.start();
		renderer.join();
		idle();
		assertTrue(web(hidden).urls.toString(), web(hidden).urls.contains("javascript:rendererReady();"));

		// Destroying the game must stop FzService and unbind the overlay's connections.
		game.pause().stop().destroy();
		game = null;
		assertEquals(new ComponentName(app, FzService.class), shadowOf(app).getNextStoppedService().getComponent());
		// FunHelper's and FzView's bindings to FzService are both undone
		assertEquals(2, overlayConnections.size());
		assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(overlayConnections));
	}

	@Test
	public void showFunzayPausesGameLoadsMainPageAndCloses() throws Exception {
		startGame();
		startService();
		// With these arguments, the call opens the overlay: the engine gets "pause 1" and the
		// loading layer is shown.
		SDLMain.mcSetFlag(21, 0);
		idle();
		assertEquals(List.of("pause 1"), engine("pause"));
		assertEquals(View.VISIBLE, layer(3).getVisibility());
		JSWebView main = layer(2);
		// The main view's ajax page has not been given before init.
		assertNull(web(main).getLastLoadDataWithBaseURL());

		deliverInit();
		String url = playAjax(main);
		// The URL is the host root, with density as the first query parameter and comeFrom=game
		// among the rest.
		assertTrue(url, url.startsWith(host + "/?density=") && url.contains("&comeFrom=game"));
		// The server logged the same path and query, so the request really reached it.
		assertTrue(served.toString(), served.contains(URI.create(url).getRawPath() + "?" + URI.create(url).getRawQuery()));
		// The answer is loaded, but the view stays hidden until the page reports that it is ready.
		assertEquals(View.INVISIBLE, main.getVisibility());
		// the page answers 401: it is requested again, and no error page takes its place
		((JSWebView) web(main).getJavascriptInterface("browserObject")).onAjaxError(host, url, 401);
		// playAjax checks that a new ajax page was given, and the comparison shows it asks for the
		// same URL again.
		idle();
		assertEquals(url, playAjax(main));

		// After main_view_ready the main layer is shown and the loading layer hidden.
		js(main, "onJsMessage", "main_view_ready");
		idle();
		assertEquals(View.VISIBLE, main.getVisibility());
		assertEquals(View.INVISIBLE, layer(3).getVisibility());

		// Closing hides the main view, blanks it with about:blank and resumes the engine with
		// "pause 0".
		js(main, "closeFunzay");
		idle();
		assertEquals(View.INVISIBLE, main.getVisibility());
		assertEquals("about:blank", web(main).getLastLoadedUrl());
		assertEquals(List.of("pause 1", "pause 0"), engine("pause"));
	}

	@Test
	public void rendererScriptsAreCachedAsServed() throws Exception {
		// a batch: the delimiter's line, then each file's path line and content, ended by the
		// delimiter; the first delimiter straddles the 1024-byte reads, the second ends on one
		String sep = "--sep--";
		// Bytes before the second delimiter: 8 for "--sep--\n", 10 for "/main.lua\n" and 1002 for
		// the content, 1020 in all. The delimiter therefore fills bytes 1020 to 1026, across the
		// 1024 mark.
		String main = "m".repeat(1002), a = "a".repeat(1002), b = "b".repeat(10);
		byte[] batch = (sep + "\n/main.lua\n" + main + sep + "\n/a.lua\n" + a + sep + "\n/b.lua\n" + b + sep + "\n")
				.getBytes(StandardCharsets.UTF_8);
		server.createContext("/static/batch", exchange -> {
			exchange.sendResponseHeaders(200, batch.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(batch); }
		});
		// The 404 carries a body, so the assertion at the end can show that this body is not
		// stored as the script.
		server.createContext("/missing.lua", exchange -> {
			exchange.sendResponseHeaders(404, 9);
			try (OutputStream out = exchange.getResponseBody()) { out.write("not found".getBytes(StandardCharsets.UTF_8)); }
		});
		startGame();
		startService();
		// The renderer version is static; the finally puts it back to 0 so that later tests see
		// the default.
		NativeHelper.setRendererVersion(1);
		try {
			// The JSON names /a.lua and /b.lua as required by /main.lua. The assertions below
			// expect all three in the cache with the batch's contents.
			NativeHelper.runScriptResource("/main.lua", "{\"require\":[{\"url\":\"/a.lua\"},{\"url\":\"/b.lua\"}]}");
			NativeHelper.runScriptResource("/missing.lua", "");
			// Two "script" entries mean that both calls, the missing script included, reached the
			// renderer.
			waitFor("scripts run", () -> engine("script").size() == 2);
		} finally {
			NativeHelper.setRendererVersion(0);
		}
		// Each cached file is named by the hex hashCode of its full URL, for example
		// Integer.toHexString((host + "/a.lua").hashCode()).
		File cache = new File(app.getCacheDir(), "fzcache");
		for (String[] file : new String[][] {{"/main.lua", main}, {"/a.lua", a}, {"/b.lua", b}})
			assertEquals(file[0], file[1], new String(Files.readAllBytes(
					new File(cache, Integer.toHexString((host + file[0]).hashCode())).toPath()), StandardCharsets.UTF_8));
		// the error page is not kept as the script
		assertFalse(new File(cache, Integer.toHexString((host + "/missing.lua").hashCode())).exists());
	}

	@Test
	public void rewardsReachEngineAndEventsAreGatedByPushSetting() throws Exception {
		startGame();
		startService();
		deliverInit();
		// Set by hand so that the setResource calls reach the engine straight away.
		SDLMain.mainInit = true;
		JSWebView hidden = layer(0);
		js(hidden, "setResource", "Gold", 1500);
		js(hidden, "setResource", "Diamonds", 20);
		// Gold arrives as the first mcSetBonus argument and Diamonds as the second, each followed
		// by its own bonusesAdded.
		assertEquals(List.of("bonus 0 1500", "bonusesAdded", "bonus 20 0", "bonusesAdded"), engine("bonus"));

		// A command naming the event page's path and the hidden page's callback, which is then
		// called with a number.
		String loadEvent = "{\"method\":\"loadEvent\",\"params\":[\"/events/1\",\"eventShown\"]}";
		js(hidden, "command", loadEvent);
		idle();
		// Before jni_ICSetPushEnabled the callback gets 122, and the event layer is given nothing.
		assertTrue(web(hidden).urls.contains("javascript:;eventShown(122);"));
		JSWebView event = layer(1);
		assertNull(web(event).getLastLoadDataWithBaseURL());

		// After this call the same command gets 200, and the event page is requested and loaded.
		SDLMain.jni_ICSetPushEnabled(0, 1);
		idle();
		js(hidden, "command", loadEvent);
		idle();
		assertTrue(web(hidden).urls.contains("javascript:;eventShown(200);"));
		assertEquals(host + "/events/1", playAjax(event));
		// The event page stays hidden until the page itself calls showEvent.
		assertEquals(View.INVISIBLE, event.getVisibility());
		js(event, "showEvent");
		idle();
		assertEquals(View.VISIBLE, event.getVisibility());
	}

	@Test
	public void serviceErrorShowsErrorPageAndRetryRestartsService() throws Exception {
		startGame();
		SDLMain.mcSetFlag(21, 0);
		idle();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, starting the service ends in the error page on the main layer
		// instead of the ajax page.
		shadowOf(cm).setActiveNetworkInfo(null);
		startService();
		JSWebView main = layer(2);
		waitFor("error page", () -> web(main).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL error = web(main).getLastLoadDataWithBaseURL();
		// The error page is built locally and uses the asset folder as its base URL.
		assertEquals("file:///android_asset/", error.baseUrl);
		assertTrue(error.data.contains(LocalizedStrings.get(2)) && error.data.contains(">Retry<") && error.data.contains(">Back to game<"));
		assertEquals(View.VISIBLE, main.getVisibility());

		// Retry starts FzService again, hides the main view and shows the loading layer.
		js(main, "retry");
		idle();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, FzService.class), restart.getComponent());
		assertEquals(View.INVISIBLE, main.getVisibility());
		assertEquals(View.VISIBLE, layer(3).getVisibility());
		// restarted without settings in the intent, the service uses the ones it saved
		service.withIntent(restart).startCommand(0, 2);
		assertEquals(host + "/", FzServiceInterface.Stub.asInterface(service.get().onBind(null)).getHost());
	}

	@Test
	public void pushBroadcastReachesNotificationViewWhenAllowed() throws Exception {
		startGame();
		startService();
		deliverInit();
		JSWebView hidden = layer(0);
		js(hidden, "onJsMessage", "fzclient_ready");
		// Shaped like a GCM receive: the app's package as category, the sender extra, and the
		// permission the receiver requires.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("sender", "funzay").putExtra("alert", "Raid at dawn").putExtra("title", "Clan");
		app.sendBroadcast(push, "com.google.android.c2dm.permission.SEND");
		idle();
		// The expected markup wraps the title in a red span, followed by the alert text.
		String html = "<span style=\"color:red\">Clan</span> Raid at dawn";
		assertTrue(web(hidden).urls.toString(), web(hidden).urls.contains(
				"javascript:;Notification.notifyCustom('" + html + "');"));

		// the hidden page queues it; notifications are not allowed yet
		js(hidden, "command", "{\"method\":\"showNotificationData\",\"params\":[" + org.json.JSONObject.quote(html) + "]}");
		// After 300 ms the notification layer has still not been given the queued item, because
		// notifications are not allowed yet.
		JSWebView note = layer(4);
		Thread.sleep(300);
		idle();
		assertNull(web(note).getLastLoadDataWithBaseURL());

		// Allowing notifications releases the queued item: the layer loads the HTML with host/ as
		// its base and becomes visible.
		SDLMain.jni_ICSetPushEnabled(1, 0);
		waitFor("notification shown", () -> note.getVisibility() == View.VISIBLE);
		assertEquals(html, web(note).getLastLoadDataWithBaseURL().data);
		assertEquals(host + "/", web(note).getLastLoadDataWithBaseURL().baseUrl);
		// nextNotification hides the layer once nothing else is queued.
		js(note, "nextNotification");
		waitFor("notification hidden", () -> note.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void pushMessageNotificationTapLaunchesGameThroughService() throws Exception {
		// Points the open confirmation at the local server; tearDown restores the original.
		Constants.GCM_CLICK_CALLBACK_URI = URI.create(host + "/push/opened/");
		Intent message = new Intent().putExtra("sender", "funzay").putExtra("fzmessage", "Your crops are ready")
				.putExtra("title", "Harvest").putExtra("_PK", "77").putExtra("city", "north");
		PushMessager.onMessageHandler(app, message);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Harvest", shadowOf(n).getContentTitle().toString());
		assertEquals("Your crops are ready", shadowOf(n).getContentText().toString());

		// Tapping the notification starts FzService with the LAUNCH action, and the message text
		// is not carried along.
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals("com.elravo.fzmobile.c2dm.intent.LAUNCH", tap.getAction());
		assertEquals(new ComponentName(app, FzService.class), tap.getComponent());
		assertFalse(tap.hasExtra("fzmessage"));

		// A separate FzService instance started with the tap intent. It launches SDLActivity in a
		// new task with city copied to both city and cr_city, and without _PK.
		ServiceController<FzService> launcher = Robolectric.buildService(FzService.class, tap).create().startCommand(0, 1);
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, SDLActivity.class), launch.getComponent());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("north", launch.getStringExtra("city"));
		assertEquals("north", launch.getStringExtra("cr_city"));
		assertFalse(launch.hasExtra("_PK"));
		// the opening is confirmed to the push server, then no longer pending
		waitFor("push confirmation", () -> served.contains("/push/opened/77")
				&& IoHelper.getProperty(app, "pushesConfirm", null).isEmpty());
		// Destroyed here because tearDown destroys only the shared service.
		launcher.destroy();
	}

	@Test
	public void serviceAnswersBeforeItHasAHostAndResumesWhenToldJustBeforeItWaits() throws Exception {
		// Before any start command the service has no settings, so getHost returns null.
		FzServiceInterface binder = FzServiceInterface.Stub.asInterface(service.get().onBind(null));
		assertNull(binder.getHost());
		// the client pauses the service thread and resumes it right after the thread saw the pause
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Logging handlers run on the thread that logs, so both callbacks run on the service
		// thread itself.
		Handler client = new Handler() {
			@Override public void publish(LogRecord record) {
				String message = record.getMessage();
				try {
					// Reacts only to the first authorize failure, because the message is added to
					// seen afterwards. The pause is requested, and the interrupt on the service
					// thread cuts short its wait before the next attempt.
					if (message.startsWith("Failed to authorize, because support id") && !seen.contains(message)) {
						binder.onPause();
						Thread.currentThread().interrupt(); // the thread's 10 s rest ends at once
					} else if (message.equals("Service thread paused")) {
						// Resumes as soon as the thread reports that it has paused. This is the
						// moment the test name refers to.
						binder.onResume();
					}
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
				seen.add(message);
			}
			@Override public void flush() {}
			@Override public void close() {}
		};
		Logger.getLogger("FzService").addHandler(client);
		try {
			// Settings for the host, given through the intent as FunHelper would.
			service.withIntent(new Intent(app, FzService.class).putExtra("KEY_SETTINGS",
					new Settings("key", "secret", host + "/", "1", "1", false))).startCommand(0, 1);
			waitFor("service thread resumed", () -> seen.contains("Service thread resumed"));
		} finally {
			// Removed because the "FzService" logger is global and would otherwise keep this
			// handler in later tests.
			Logger.getLogger("FzService").removeHandler(client);
		}
	}

	@Test
	public void pushWithBareImageAndSoundNamesForAPackageWithoutLauncherOpensTheGame() throws Exception {
		// An installed package with no launcher activity, named by the push message.
		PackageInfo widget = new PackageInfo();
		widget.packageName = "com.example.widget";
		widget.applicationInfo = new ApplicationInfo();
		widget.applicationInfo.packageName = widget.packageName;
		shadowOf(app.getPackageManager()).installPackage(widget);
		PushMessager.onMessageHandler(app, new Intent().putExtra("sender", "funzay").putExtra("fzmessage", "Raid")
				.putExtra("img_uri", "push_img").putExtra("sound_uri", "horn").putExtra("package_name", widget.packageName));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());

		posted.get(0).contentIntent.send();
		// A new FzService handles the tap intent and is destroyed at once. The activity it started
		// is still the game.
		Robolectric.buildService(FzService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).destroy();
		assertEquals(new ComponentName(app, SDLActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
	}
}
