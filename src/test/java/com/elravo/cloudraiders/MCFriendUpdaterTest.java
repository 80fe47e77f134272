/*
 * Tests MCFriendUpdater's download cycle against a local HttpServer. Versions are set as
 * ";"-separated "name,version[,checksum]" entries, UpdateFiles(false) starts the work, and the
 * tests poll the static mIsLatestVersion or mUpdateInProgress with real sleeps. Requests show the
 * version padded to four digits before the file name. Each test gives SDLActivity.mSingleton an
 * activity that is built but not started, and reads downloads back from its files directory.
 * Updater state is static, so the later two tests start with a fresh mFilesNow.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MCFriendUpdaterTest {

    /**
     * Up to 500 rounds of 10 ms, about 5 s, before asserting.
     */
    private static void waitLatest() throws InterruptedException {
        for (int i = 0; i < 500 && !MCFriendUpdater.mIsLatestVersion; i++)
            Thread.sleep(10);
        assertTrue(MCFriendUpdater.mIsLatestVersion);
    }

    private static void update(String versions) throws InterruptedException {
        // Cleared first so that waitLatest waits for this round and not for a true left by the
        // previous one.
        MCFriendUpdater.mIsLatestVersion = false;
        MCFriendUpdater.SetFilesVersions(versions);
        MCFriendUpdater.UpdateFiles(false);
        waitLatest();
    }

    /** Versions from the engine start downloads from the base URL; kept files with a matching
     *  checksum are not fetched again in the next session, a wrong checksum fetches again. */
    @Test
    public void takesVersionsAndDownloadsChangedFiles() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/friends/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.add(path);
            // The body is the file name without ".bin", so AAA.bin holds "AAA".
            byte[] body = path.substring(path.lastIndexOf('/') + 1).replace(".bin", "").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
            MCFriendUpdater.SetBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/friends/");
            MCFriendUpdater.SetUseOnline(true);

            // "BB" sums to 132: the checksum the server sends for b.bin
            update("AAA.bin,3;BB.bin,12,132");
            // Versions 3 and 12 appear in the paths as 0003 and 0012.
            assertEquals(List.of("/friends/0003/AAA.bin", "/friends/0012/BB.bin"), seen);
            File dir = SDLActivity.mSingleton.getFilesDir();
            assertEquals("AAA", new String(Files.readAllBytes(new File(dir, "AAA.bin").toPath())));
            assertEquals("BB", new String(Files.readAllBytes(new File(dir, "BB.bin").toPath())));

            // Same versions and the same checksum: nothing is fetched, so the count stays at 2.
            update("AAA.bin,3;BB.bin,12,132");
            assertEquals(2, seen.size());

            // 133 no longer matches the stored "BB", so only BB.bin is fetched again.
            update("AAA.bin,3;BB.bin,12,133");
            assertEquals(List.of("/friends/0003/AAA.bin", "/friends/0012/BB.bin", "/friends/0012/BB.bin"), seen);
        } finally {
            server.stop(0);
        }
    }

    /** A failed download is retried after SDLActivity.mTimeoutFriends without blocking the UI thread meanwhile. */
    @Test
    public void retryWaitsWithoutBlockingTheUiThread() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/friends/", ex -> {   // the first request fails
            seen.add(ex.getRequestURI().getPath());
            // The first request gets 500 and every later one gets 200 with "CC".
            ex.sendResponseHeaders(seen.size() == 1 ? 500 : 200, 2);
            ex.getResponseBody().write("CC".getBytes());
            ex.close();
        });
        server.start();
        try {
            SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
            // 50 empty slots, so files from an earlier test are not counted as kept.
            MCFriendUpdater.mFilesNow = new MCFriendFile[50];
            MCFriendUpdater.SetBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/friends/");
            MCFriendUpdater.mIsLatestVersion = false;
            MCFriendUpdater.SetFilesVersions("CC.bin,5");
            MCFriendUpdater.UpdateFiles(false);
            ShadowLooper ui = shadowOf(Looper.getMainLooper());
            long start = System.nanoTime();
            // the UI thread runs ErrorOnDownload and stays free: the retry waits as a delayed task
            for (int i = 0; i < 500 && ui.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                Thread.sleep(10);
                ui.idle();
            }
            // Waiting must take under 10 s of real time.
            assertTrue(System.nanoTime() - start < 10_000_000_000L);
            assertEquals(1, seen.size());
            // Moves the looper clock forward by mTimeoutFriends, which runs the delayed retry.
            ui.idleFor(Duration.ofMillis(SDLActivity.mTimeoutFriends));
            waitLatest();
            assertEquals(List.of("/friends/0005/CC.bin", "/friends/0005/CC.bin"), seen);
        } finally {
            server.stop(0);
        }
    }

    /** A download that fails on the network drops that file, and the next call updates the rest. */
    @Test
    public void networkFailureLetsTheNextCallUpdateTheRest() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/friends/", ex -> {
            seen.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("EE".getBytes());
            ex.close();
        });
        server.start();
        int closed;
        // The socket is opened only to learn a free port and closed at once, so connections to
        // that port are refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closed = s.getLocalPort(); }
        try {
            SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
            MCFriendUpdater.mFilesNow = new MCFriendFile[50];
            MCFriendUpdater.SetBaseURL("http://127.0.0.1:" + closed + "/friends/");
            MCFriendUpdater.mIsLatestVersion = false;
            MCFriendUpdater.SetFilesVersions("DD.bin,1;EE.bin,1");
            MCFriendUpdater.UpdateFiles(false);
            // Waits up to about 5 s for the failed run to finish.
            for (int i = 0; i < 500 && MCFriendUpdater.mUpdateInProgress; i++)
                Thread.sleep(10);
            // The file whose download failed has been dropped.
            assertNull(MCFriendUpdater.GetFileWithName("DD.bin"));
            MCFriendUpdater.SetBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/friends/");
            MCFriendUpdater.UpdateFiles(false);
            waitLatest();
            // Only EE.bin reaches the working server, so DD.bin is not requested again.
            assertEquals(List.of("/friends/0001/EE.bin"), seen);
        } finally {
            server.stop(0);
        }
    }
}
