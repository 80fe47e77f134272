package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.cloudraiders.seventeenbullets.MoreGamesController;
import com.elravo.cloudraiders.seventeenbullets.MoregamesWindow;
import com.elravo.cloudraiders.seventeenbullets.RequestManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

    /** The list's address is pointed at a local server that refuses the request, so the dialog
     *  takes its failure path and nothing leaves the machine. */
    @Test
    public void dialogOpensFromEngineOnlyWithFlagAndShowsFailure() throws Exception {
        // Synchronized because the server's handler thread adds to the list while the test thread
        // reads it.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort(); backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
            // A 503 with length -1 sends no body, so the client sees an error status and the
            // dialog must take its failure path.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        server.start();
        // Saved so finally can put the shared static address back whatever the outcome.
        String old = MoreGamesController.MG_URL;
        assertTrue(old, old.startsWith("https://offer.17bullets.com/"));
        MoreGamesController.MG_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/ourgames.php";
        try {
            // The activity is only built, not created; it serves as the singleton that SDLMain
            // opens the dialog with.
            SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            // No "more_games" flag has been stored yet, so the request must show no dialog.
            assertNull(ShadowDialog.getLatestDialog());

            // commit() writes synchronously, so the flag is in place before the next request reads
            // it.
            SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0).edit().putInt("more_games", 1).commit();
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(MoregamesWindow.isVisible);
            assertNotNull(RequestManager.instance());

            View failText = dialog.findViewById(R.id.textView_failload);
            // The list loads off the main thread. This polls for up to 500 × 10 ms = 5 s and idles
            // the looper on each pass so the posted UI updates can run.
            for (int i = 0; i < 500 && failText.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, failText.getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.progressBar1).getVisibility());
            // Exactly one request reached the server. Each entry is the request URI, a space and
            // the body, so the next checks cover the path and the parameters sent.
            assertEquals(1, seen.size());
            assertTrue(seen.get(0), seen.get(0).startsWith("/ourgames.php "));
            assertTrue(seen.get(0), seen.get(0).contains("action=mg&platform=android&proj=com.elravo.cloudraiders"));

            // Closing with the button and closing with back must both hide the dialog and clear
            // the static isVisible flag.
            dialog.findViewById(R.id.but_close).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(MoregamesWindow.isVisible);

            // A third request reopens the dialog after a close, this time to test the back key.
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            dialog.onBackPressed();
            assertFalse(dialog.isShowing());
            assertFalse(MoregamesWindow.isVisible);
        } finally {
            MoreGamesController.MG_URL = old;
            server.stop(0);
        }
    }

    /** An entry without a build is skipped; an installed game that has no launcher opens its store
     *  page instead of being started. */
    @Test
    public void gameListSkipsEntryWithoutBuildAndOpensStoreForGameWithoutLauncher() {
        // setup() takes the activity through create, start and resume, so it can inflate views and
        // record started intents.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "a.b";
        installed.versionCode = 1;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "a.b";
        // Installs "a.b" at version 1 with no launcher activity, which is why its action button
        // later falls back to the store.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        MoreGamesController controller = new MoreGamesController(activity);
        // Tells the controller that "a.b" changed, so it picks up the newly installed package.
        controller.onPackageChanged("a.b");

        ArrayList<HashMap<String, Object>> games = new ArrayList<>();
        // This entry has no "latestBuild" key, so it is skipped and only one row remains.
        games.add(new HashMap<>(Map.of("package", "c.d", "name", "C")));
        games.add(new HashMap<>(Map.of("package", "a.b", "name", "A", "latestBuild", 1)));
        assertTrue(controller.handleMoreGames(games));
        assertEquals(1, controller.getAdapter().getCount());

        // A FrameLayout supplies the parent for inflating the row.
        View cell = controller.getAdapter().getView(0, null, new FrameLayout(activity));
        cell.findViewById(R.id.button_action).performClick();
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A server that takes the request but stalls its answer fails the request at its timeout. */
    @Test
    public void stalledAnswerFailsAtTheTimeout() throws Exception {
        // The handler sleeps 1000 ms before it answers, well past the 300 timeout given below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        final List<String> results = new ArrayList<>();
        try {
            // The result is checked right after this call with no wait, so with THREAD_OPTION_SAME
            // the callback is expected to have run before sendGetRequest returns.
            new RequestManager(RuntimeEnvironment.getApplication()).sendGetRequest(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/", "x", 300,
                    RequestManager.THREAD_OPTION_SAME, new RequestManager.RequestAdapter() {
                        @Override public void onSuccess(int rand, byte[] data) { results.add("success"); }
                        @Override public void onFailure() { results.add("failure"); }
                    });
        } finally {
            // Stopped with no delay, even if the request throws.
            server.stop(0);
        }
        assertEquals(List.of("failure"), results);
    }

    /** A response is taken only with the right hash and rand; its values come as Integers, Strings,
     *  maps and lists (the Gson version decides this), and an error answer keeps its code and text. */
    @Test
    @SuppressWarnings("unchecked")
    public void responsesParseToPlainValuesAndAreChecked() {
        RequestManager rm = new RequestManager(RuntimeEnvironment.getApplication());
        rm.setSalt("salt");
        String json = "{\"rand\":\"123456789\",\"data\":[{\"package\":\"a.b\",\"latestBuild\":7,\"tags\":[1,\"x\"]}]}";
        // Builds an answer in the form "hash=" + MD5(json + salt) + "&json=" + json, signed with
        // the same salt so the hash check passes.
        String answer = "hash=" + rm.calcMD5Hash(json + "salt") + "&json=" + json;

        // The rand 123456789 matches the "rand" string inside the JSON.
        HashMap<String, Object> map = rm.parseJSONResponse(123456789, answer);
        HashMap<String, Object> game = ((ArrayList<HashMap<String, Object>>) map.get("data")).get(0);
        assertEquals("a.b", game.get("package"));
        // The number 7 comes back as an Integer, not as a Double.
        assertEquals(Integer.valueOf(7), game.get("latestBuild"));
        assertEquals(List.of(1, "x"), game.get("tags"));

        // A rand of 42 does not match the JSON's rand, so the response is rejected with null.
        assertNull(rm.parseJSONResponse(42, answer));
        // Putting a "0" in front of the hash breaks the signature, so the result is null.
        assertNull(rm.parseJSONResponse(123456789, answer.replace("hash=", "hash=0")));

        String error = "{\"error\":3,\"msg\":\"busy\"}";
        // An error answer has no rand field, yet it is still accepted when checked with rand 1,
        // and it keeps its code and message.
        map = rm.parseJSONResponse(1, "hash=" + rm.calcMD5Hash(error + "salt") + "&json=" + error);
        assertEquals(Integer.valueOf(3), map.get("error"));
        assertEquals("busy", map.get("msg"));
    }
}
