package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.elravo.cloudraiders.seventeenbullets.MoregamesWindow;
import com.elravo.cloudraiders.seventeenbullets.RequestManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

    /** The list's host is fixed in the code: the JVM's proxy setting sends its request to a local
     *  server that refuses it, so the dialog takes its failure path and nothing leaves the machine. */
    @Test
    public void dialogOpensFromEngineOnlyWithFlagAndShowsFailure() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        server.start();
        final InetSocketAddress local = server.getAddress();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, local)); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());

            SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0).edit().putInt("more_games", 1).commit();
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(MoregamesWindow.isVisible);
            assertNotNull(RequestManager.instance());

            View failText = dialog.findViewById(R.id.textView_failload);
            for (int i = 0; i < 500 && failText.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, failText.getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.progressBar1).getVisibility());
            assertEquals(1, seen.size());
            assertTrue(seen.get(0), seen.get(0).startsWith("http://offer.17bullets.com/ourgames.php "));
            assertTrue(seen.get(0), seen.get(0).contains("action=mg&platform=android&proj=com.elravo.cloudraiders"));

            dialog.findViewById(R.id.but_close).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(MoregamesWindow.isVisible);
        } finally {
            ProxySelector.setDefault(old);
            server.stop(0);
        }
    }

    /** A response is taken only with the right hash and rand; its values come as Integers, Strings,
     *  maps and lists (the Gson version decides this), and an error answer keeps its code and text. */
    @Test
    @SuppressWarnings("unchecked")
    public void responsesParseToPlainValuesAndAreChecked() {
        RequestManager rm = new RequestManager(RuntimeEnvironment.getApplication());
        rm.setSalt("salt");
        String json = "{\"rand\":\"123456789\",\"data\":[{\"package\":\"a.b\",\"latestBuild\":7,\"tags\":[1,\"x\"]}]}";
        String answer = "hash=" + rm.calcMD5Hash(json + "salt") + "&json=" + json;

        HashMap<String, Object> map = rm.parseJSONResponse(123456789, answer);
        HashMap<String, Object> game = ((ArrayList<HashMap<String, Object>>) map.get("data")).get(0);
        assertEquals("a.b", game.get("package"));
        assertEquals(Integer.valueOf(7), game.get("latestBuild"));
        assertEquals(List.of(1, "x"), game.get("tags"));

        assertNull(rm.parseJSONResponse(42, answer));
        assertNull(rm.parseJSONResponse(123456789, answer.replace("hash=", "hash=0")));

        String error = "{\"error\":3,\"msg\":\"busy\"}";
        map = rm.parseJSONResponse(1, "hash=" + rm.calcMD5Hash(error + "salt") + "&json=" + error);
        assertEquals(Integer.valueOf(3), map.get("error"));
        assertEquals("busy", map.get("msg"));
    }
}
