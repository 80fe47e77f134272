package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzClientCommandTest {
    private FzView view;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // A FzUDID kept from an earlier run, so the secure store's paths do not wait for one.
        app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).edit()
                .putString(FzUDID_manager.getKeyForHost("host"), "udid-1").commit();
        FzUDID_manager.sync(app, "host");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent bind = new Intent(activity, FzService.class);
        FzService service = Robolectric.setupService(FzService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(activity, FzService.class), service.onBind(bind));
        view = new FzView(activity);
        activity.setContentView(view);
        view.addObserver(new RecordingObserver());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a command as the page does (FzClient.command(json)) and returns the script run back. */
    private String command(String json) {
        view.getControllerHidden().command(json);
        idle();
        return shadowOf(view.getWebViewHidden()).getLastLoadedUrl();
    }

    @Test
    public void storageCommandsSetAndAnswerThroughTheCallback() {
        command("{\"method\":\"persistentStorageSet\",\"params\":[\"greeting\",\"it's\"]}");
        assertEquals("it's", IoHelper.getProperty(view.getContext(), "greeting", null));
        assertEquals("javascript:;onValue('it\\'s');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"greeting\",\"onValue\"]}"));
        // The secure flag follows the callback name and does not take its place.
        assertEquals("javascript:;onSecure('it\\'s');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"greeting\",\"onSecure\",\"true\"]}"));
        assertEquals("javascript:;onMissing('null');",
                command("{\"method\":\"persistentStorageGet\",\"params\":[\"absent\",\"onMissing\"]}"));
    }

    @Test
    public void commandsReachTheGameObserver() {
        assertEquals("javascript:;onPlayer({\"user_id\":\"u1\",\"user_name\":\"Ann\",\"user_scores\":250});",
                command("{\"method\":\"getPlayerInfo\",\"params\":[\"onPlayer\"]}"));
        command("{\"method\":\"onEventsCountChange\",\"params\":[3]}");
        command("{\"method\":\"onNewsCountChange\",\"params\":[-2]}");
        command("{\"method\":\"danceParty\",\"params\":[1,\"x\"]}");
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
        NativeHelper.setRendererVersion(1);
        System.setProperty("os.arch", "aarch64"); // what a 64-bit ARM device's VM reports
        try {
            assertEquals("javascript:;onArch(64);", command("{\"method\":\"canRunNativeScript\",\"params\":[\"onArch\"]}"));
        } finally {
            System.setProperty("os.arch", arch);
            NativeHelper.setRendererVersion(0);
        }
    }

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
