/*
 * Drives an FzView in Robolectric the way its page would, by passing JSON commands to the hidden
 * controller's command(json), then checks what comes back: the javascript: URL loaded into the
 * hidden web view, the calls the observer heard, stored properties, started services and
 * activities, and the notification thread's state. setUp binds FzService through the shadow
 * application, adds the view to an activity and registers a RecordingObserver that appends to the
 * shared heard list. Each helper idles the main looper so that posted work has run before a test
 * asserts. For the tests that list it, the Renderer shadow records what
 * NativeHelper.nativeInitBitmapData was given.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.SafeProvider;
import com.elravo.fzmobile.webview.JSWebView;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class FzClientCommandTest {
    /** What the native renderer was handed. */
    @Implements(NativeHelper.class)
    public static class Renderer {
        /**
         * Static and synchronized: the test thread reads it in waitFor while the shadowed method
         * adds to it, and it is never cleared between calls.
         */
        static final List<String> bitmaps = Collections.synchronizedList(new ArrayList<String>());
        @Implementation protected static void nativeInitBitmapData(Bitmap data, String url) {
            bitmaps.add(url + " " + (data == null ? "none" : data.getWidth() + "x" + data.getHeight()));
        }
    }

    private Activity activity;
    private FzView view;
    /**
     * Filled by RecordingObserver in call order; tests compare its toString, such as "[show]".
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // A FzUDID kept from an earlier run, so the secure store's paths do not wait for one.
        app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).edit()
                .putString(FzUDID_manager.getKeyForHost("host"), "udid-1").commit();
        // Runs after the stored id is committed, so sync finds the id for "host".
        FzUDID_manager.sync(app, "host");

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bind to FzService with this intent gets the binder of a FzService made by
        // setupService, so the view's connection completes inside the test.
        Intent bind = new Intent(activity, FzService.class);
        FzService service = Robolectric.setupService(FzService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(activity, FzService.class), service.onBind(bind));
        // The view is created only after the binding is registered, so a bind made during creation
        // or attachment finds the registered binder.
        view = new FzView(activity);
        activity.setContentView(view);
        view.addObserver(new RecordingObserver());
        // Delivers the posted main-looper work, such as the service connection, before any test
        // runs.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep (about 5 s), idling the main looper each round; a
     * timeout returns quietly, so callers assert afterwards.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Sends a command as the page does (FzClient.command(json)) and returns the script run back. */
    private String command(String json) {
        view.getControllerHidden().command(json);
        idle();
        // This is the last URL ever loaded, so a command that loads nothing returns the previous
        // script (or null).
        return shadowOf(view.getWebViewHidden()).getLastLoadedUrl();
    }

    @Test
    public void storageCommandsSetAndAnswerThroughTheCallback() {
        // The params are [key, value]; the value contains a quote, which must be escaped when it
        // is sent back.
        command("{\"method\":\"persistentStorageSet\",\"params\":[\"greeting\",\"it's\"]}");
        assertEquals("it's", IoHelper.getProperty(view.getContext(), "greeting", null));
        // The single quote comes back escaped inside the quoted argument: it's becomes 'it\'s'.
        assertEquals("javascript:;onValue('it\\'s');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"greeting\",\"onValue\"]}"));
        // The secure flag comes before the callback name and does not take its place.
        assertEquals("javascript:;onSecure('it\\'s');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"greeting\",\"true\",\"onSecure\"]}"));
        // A stored newline is sent back as the two characters \n, so the script stays on one line.
        command("{\"method\":\"persistentStorageSet\",\"params\":[\"lines\",\"a\\nb\"]}");
        assertEquals("javascript:;onLines('a\\nb');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"lines\",\"onLines\"]}"));
        // A key that is absent answers with the text null inside quotes, not with a JavaScript
        // null.
        assertEquals("javascript:;onMissing('null');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"absent\",\"onMissing\"]}"));
    }

    @Test
    public void commandsReachTheGameObserver() {
        // The answer is RecordingObserver's PlayerInfo serialized as a JSON object and passed
        // without quotes.
        assertEquals("javascript:;onPlayer({\"user_id\":\"u1\",\"user_name\":\"Ann\",\"user_scores\":250});",
                command("{\"method\":\"getPlayerInfo\",\"params\":[\"onPlayer\"]}"));
        command("{\"method\":\"onEventsCountChange\",\"params\":[3]}");
        // A negative news count reaches the observer as 0, and getNumberOfNews is also 0.
        command("{\"method\":\"onNewsCountChange\",\"params\":[-2]}");
        // An unknown method goes to didReceiveUnknownJSMessage with its params as raw JSON text.
        command("{\"method\":\"danceParty\",\"params\":[1,\"x\"]}");
        // Input that is not JSON adds nothing to heard.
        command("not json");
        assertEquals("[events 3, news 0, unknown danceParty [1,\"x\"]]", heard.toString());
        assertEquals(3, view.getController().getNumberOfEvents());
        assertEquals(0, view.getController().getNumberOfNews());
    }

    @Test
    public void showFunzayWaitsForTheLoginAndShowsTheLoading() {
        command("{\"method\":\"showFunzay\",\"params\":[\"/news\"]}");
        assertTrue(view.getControllerLoading().isShown());
        assertEquals("[show]", heard.toString());
    }

    @Test
    public void canRunNativeScriptTellsA64BitArmDevice() {
        String arch = System.getProperty("os.arch");
        // The renderer version and os.arch are global, so the finally block restores both for
        // later tests.
        NativeHelper.setRendererVersion(1);
        System.setProperty("os.arch", "aarch64"); // what a 64-bit ARM device's VM reports
        try {
            assertEquals("javascript:;onArch(64);", command("{\"method\":\"canRunNativeScript\",\"params\":[\"onArch\"]}"));
        } finally {
            System.setProperty("os.arch", arch);
            NativeHelper.setRendererVersion(0);
        }
    }

    @Test
    public void gameEventWithLineBreaksReachesThePageAsOneString() {
        // The event is raised before the page reports fzclient_ready; it is fired into the page
        // when that message arrives, with its newlines escaped inside one quoted string.
        view.getController().launchEvent("raid", "{\n\"id\":1\n}");
        assertEquals("javascript:fireE(document, 'raid', ['{\\n\"id\":1\\n}']);",
                command("{\"method\":\"onJsMessage\",\"params\":[\"fzclient_ready\"]}"));
    }

    @Test
    public void layersFillTheViewWhereverItSits() {
        // The view spans 100 to 900 in its parent, a height of 800. Its first child must be laid
        // out from 0 to 800 in the view's own coordinates.
        view.layout(0, 100, 480, 900); // e.g. below a toolbar
        View layers = view.getChildAt(0);
        assertEquals(0, layers.getTop());
        assertEquals(800, layers.getBottom());
    }

    @Test
    public void developmentServerChangesOnlyInDebugMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Settings are saved with the provider as constructed, and with them
        // changeDevelopmentServer starts no service.
        SafeProvider values = new SafeProvider("key", "secret", URI.create("http://127.0.0.1:9/"), "1", "5", false);
        IoHelper.saveObject(app, FzService.SERVICE_SETTINGS, new Settings(values));
        // Clears earlier service starts, such as those from setUp, so getNextStartedService sees
        // only what this test causes.
        shadowOf(app).clearStartedServices();
        view.getControllerHidden().changeDevelopmentServer("http://elsewhere.example/");
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        Field debug = SafeProvider.class.getDeclaredField("debugMode");
        debug.setAccessible(true);
        // debugMode is set on the same provider by reflection, then saved again, because the
        // earlier save came before the change.
        debug.set(values, true);
        IoHelper.saveObject(app, FzService.SERVICE_SETTINGS, new Settings(values));
        view.getControllerHidden().changeDevelopmentServer("http://elsewhere.example/");
        idle();
        // The started service receives the new settings in the KEY_SETTINGS extra, with the
        // development server as the host.
        Settings sent = (Settings) shadowOf(app).getNextStartedService().getSerializableExtra("KEY_SETTINGS");
        assertEquals(URI.create("http://elsewhere.example/"), sent.getHost());
    }

    @Test
    public void shareWithARelativeImageLinkSharesTheText() throws Exception {
        // The params are text, an image link with no scheme or host, and a script to run when
        // sharing is done.
        command("{\"method\":\"shareData\",\"params\":[\"Join my clan\",\"images/clan.png\",\"onShared();\"]}");
        Intent[] chooser = new Intent[1];
        // The chooser starts asynchronously, so the lambda stores the intent in a one-element
        // array, which a lambda can assign into.
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my clan", send.getStringExtra(Intent.EXTRA_TEXT));
        // The third param is run as given, prefixed only with javascript:.
        assertEquals("javascript:onShared();", shadowOf(view.getWebViewHidden()).getLastLoadedUrl());
    }

    @Test
    public void eventThatCannotLoadLeavesRoomForTheNext() {
        view.getController().setPushesAllowed(true);
        // The space in the first URL keeps it from loading; the test checks that this failure does
        // not block the next event.
        view.getControllerEvent().showEvent("http://127.0.0.1:9/events/a b", "first");
        idle();
        view.getControllerEvent().showEvent("http://127.0.0.1:9/events/2", "second");
        idle();
        // The second event's callback gets 200, and the event web view holds the second page.
        assertEquals("javascript:;second(200);", shadowOf(view.getWebViewHidden()).getLastLoadedUrl());
        assertTrue(shadowOf(view.getWebViewEvent()).getLastLoadDataWithBaseURL().data.contains("/events/2"));
    }

    @Test
    public void notificationThatFailsAtOnceMovesOnAndDetachEndsTheQueue() throws Exception {
        NotificationFzViewController notes = view.getControllerNotification();
        // latch and animatorThread are private, so they are read by reflection.
        Object latch = field(notes, "latch");
        Thread animator = field(notes, "animatorThread");
        JSWebView note = view.getWebViewNotification();
        notes.setNotificationsAllowed(true);
        synchronized (latch) { // the queue's thread is held just before it waits for "next"
            notes.addNotificationToQueue(URI.create("http://127.0.0.1:9/notifications/1"));
            notes.addNotificationToQueue(URI.create("http://127.0.0.1:9/notifications/2"));
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            // Waits until the animator thread is blocked on the latch's monitor, identified by
            // comparing identity hash codes through ThreadMXBean.
            waitFor(() -> {
                LockInfo on = threads.getThreadInfo(animator.getId()).getLockInfo();
                return on != null && on.getIdentityHashCode() == System.identityHashCode(latch);
            });
            idle(); // the first page is requested, and fails at once
            ((JSWebView) shadowOf(note).getJavascriptInterface("browserObject"))
                    .onAjaxError("http://127.0.0.1:9", "http://127.0.0.1:9/notifications/1", 404);
        }
        // Once the latch is released, the queue must move on and load the second notification.
        waitFor(() -> shadowOf(note).getLastLoadDataWithBaseURL().data.contains("/notifications/2"));
        assertTrue(shadowOf(note).getLastLoadDataWithBaseURL().data.contains("/notifications/2"));

        activity.setContentView(new View(activity)); // the overlay leaves the window
        // Waits up to 5 s for the thread to end after the view leaves the window.
        animator.join(5000);
        assertFalse(animator.isAlive());
    }

    @Test
    @Config(shadows = Renderer.class)
    public void rendererGetsOnePixelImagesFromAssetsAndInline() throws Exception {
        // pix.png comes from the test assets; the same bytes are also sent inline as a base64 data
        // URL.
        byte[] png = RuntimeEnvironment.getApplication().getAssets().open("pix.png").readAllBytes();
        String inline = "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
        // The view is made shareable before the loads and reset in finally, so later tests see the
        // default.
        view.setShareable(true);
        try {
            NativeHelper.loadBitmap("file:///pix.png");
            NativeHelper.loadBitmap(inline);
            // Both loads finish asynchronously and in no fixed order, so the check uses contains.
            waitFor(() -> Renderer.bitmaps.size() >= 2);
            assertTrue(Renderer.bitmaps.toString(), Renderer.bitmaps.contains("file:///pix.png 1x1"));
            assertTrue(Renderer.bitmaps.toString(), Renderer.bitmaps.contains(inline + " 1x1"));
        } finally {
            view.setShareable(false);
        }
    }

    /**
     * Records events, news, show, hide and unknown messages; the offer, user data and reward
     * callbacks do nothing, and the player is fixed at u1, Ann, 250.
     */
    private class RecordingObserver implements FzObserver {
        @Override
        public PlayerInfo getPlayerInfo() {
            return new PlayerInfo("u1", "Ann", 250);
        }

        @Override
        public void onEventsCountChange(int eventsCount) {
            heard.add("events " + eventsCount);
        }

        @Override
        public void onNewsUpdate(int newsCount) {
            heard.add("news " + newsCount);
        }

        @Override
        public void onShow() {
            heard.add("show");
        }

        @Override
        public void onHide() {
            heard.add("hide");
        }

        @Override
        public void onOfferShow() {
        }

        @Override
        public void onOfferHide() {
        }

        @Override
        public void onUserData(String serializedUserData) {
        }

        @Override
        public void onUserReward(String currencyToken, int amount) {
        }

        @Override
        public void didReceiveUnknownJSMessage(String action, String params) {
            heard.add("unknown " + action + " " + params);
        }
    }
}
