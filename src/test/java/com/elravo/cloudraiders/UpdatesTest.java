/*
 * Drives the update installer and the file and building downloaders against a loopback HTTP
 * server, with SDLMain's engine callbacks shadowed. fetchFile stores each loaded file's contents
 * as a string, and mcLoadedDataOrImage stores each notification code. setUp resets the static
 * update state, installs a created but not started SDLActivity as the singleton, and points
 * AutoUpgrade's server URLs at contexts serving the update archive, building XML, images and plain
 * files. updateFile builds a gzipped update.bin in memory, and runUpdate walks the engine through
 * game states 2 and 3 and then joins the AutoUpgrade worker so the assertions see its finished
 * result.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Updates and downloads (AutoUpgrade, QueitUpdate, FileDownloader, BuildingDownloader) as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.EngineShadow.class)
public class UpdatesTest {
	static final List<String> fetched = new ArrayList<>();
	/**
	 * Copy-on-write because download threads add codes while the test thread polls the list's
	 * size.
	 */
	static final List<Integer> loaded = new java.util.concurrent.CopyOnWriteArrayList<>();

	@Implements(SDLMain.class)
	public static class EngineShadow {
		@Implementation protected static void fetchFile(byte[] data) { fetched.add(new String(data)); }
		@Implementation protected static void mcLoadedDataOrImage(int what) { loaded.add(what); }
	}

	HttpServer server;
	/**
	 * Volatile because the server handler thread reads the body the test thread sets.
	 */
	volatile byte[] updateBody;
	/**
	 * Set by the handler thread and polled by the test.
	 */
	volatile boolean brokenServed;
	SDLActivity act;

	@Before
	public void setUp() throws Exception {
		fetched.clear(); loaded.clear();
		SDLMain.isRestarting = false;
		SDLMain.failedUpdateVersions = null;
		AutoUpgrade.gameState = 0;
		AutoUpgrade.updateInProgress = true;   // as at a process start
		// Built only, not taken through its lifecycle, so no start-up code runs here.
		act = Robolectric.buildActivity(SDLActivity.class).get();
		SDLActivity.mSingleton = act;
		SDLActivity.manager = act.getAssets();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/updater/d.php", ex -> { ex.sendResponseHeaders(200, updateBody.length); ex.getResponseBody().write(updateBody); ex.close(); });
		server.createContext("/updater/buildings.php", ex -> {
			// The first three characters of the query are dropped, and the rest is echoed as the
			// building id, e.g. 7.
			byte[] b = ("<Building id=\"" + ex.getRequestURI().getQuery().substring(3) + "\"/>").getBytes();
			ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
		server.createContext("/updater/images/", ex -> { ex.sendResponseHeaders(200, 3); ex.getResponseBody().write("PNG".getBytes()); ex.close(); });
		server.createContext("/files/", ex -> {   // "broken" drops the chunked reply part way
			boolean broken = ex.getRequestURI().getPath().endsWith("broken");
			// A length of 0 makes the server send chunked, so the client can't tell the body is
			// cut short by its length.
			ex.sendResponseHeaders(200, broken ? 0 : 5);
			ex.getResponseBody().write("abcde".getBytes());
			ex.getResponseBody().flush();
			// Waits up to five seconds for the client to create broken.bin, so the connection
			// drops after the download has started writing.
			for (int i = 0; broken && i < 100 && !act.getFileStreamPath("broken.bin").exists(); i++) sleep(50);
			// OR-assignment keeps the flag true once any broken reply has been served.
			brokenServed |= broken;
			if (broken) throw new java.io.IOException("dropped");
			ex.close(); });
		server.start();
		// The root ends in "/", so relative paths such as "images/b7.png" append directly to it.
		String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/updater/";
		AutoUpgrade.UPDATE_SERVER_ROOT = root;
		AutoUpgrade.UPDATE_SERVER = root + "d.php";
	}

	@After
	public void tearDown() { server.stop(0); }

	static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }

	static void w(OutputStream o, int v) throws Exception { AutoUpgrade.WriteInt(o, v); }

	/** update.bin as InstallUpgrade reads it: @ ' ' 127, count, entries, then '@' + data per file; gzipped for the wire.
	 *  Hash 0 stands for the game's library, kingdom.so. */
	static byte[] updateFile(int[] hashes, int[] versions, String[] datas) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Header bytes '@', ' ', 127, then the entry count as an int.
		o.write(64); o.write(32); o.write(127); w(o, hashes.length);
		// off is the running sum of earlier data lengths: for "new A", "new B", "old C" the
		// offsets are 0, 5 and 10.
		for (int i = 0, off = 0; i < hashes.length; off += datas[i].length(), i++) {
			String name = hashes[i] == 0 ? "kingdom.so" : "res/" + hashes[i] + ".jet";
			w(o, name.length()); o.write(name.getBytes());
			// Alongside the fixed values, each entry carries its offset, data length and version.
			w(o, hashes[i]); w(o, 0); w(o, 0); w(o, 32); w(o, off); w(o, datas[i].length()); w(o, 7); w(o, versions[i]);
		}
		// Each file's data follows its own '@' byte, in entry order.
		for (String d : datas) { o.write(64); o.write(d.getBytes()); }
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(o.toByteArray()); }
		return z.toByteArray();
	}

	/** Waits for the AutoUpgrade thread StartDownload started, after the engine's game states 2 and 3. */
	static void runUpdate(int maxVersion) throws Exception {
		// The maximum version becomes the target version written to CURRENT_VERSION after a
		// successful install.
		AutoUpgrade.SetMaximumResVersion(maxVersion);
		AutoUpgrade.StartDownload();
		SDLMain.Upgr_SetGameState(2);
		// Gives the worker time in game state 2 before state 3 arrives.
		sleep(400);
		SDLMain.Upgr_SetGameState(3);
		// Finds any thread currently running AutoUpgrade.run and waits up to ten seconds for it;
		// break leaves only the inner loop.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().equals(AutoUpgrade.class.getName()) && e.getMethodName().equals("run")) { t.getKey().join(10000); break; }
	}

	@Test
	public void updateIsInstalledThenLoadedUnlessItsVersionFailed() throws Exception {
		updateBody = updateFile(new int[] {1001, 1002, 1003}, new int[] {112, 113, 100}, new String[] {"new A", "new B", "old C"});
		// Version 113 is marked failed, so its file is installed but never loaded.
		SDLMain.SetSetting_String("failed_versions", "MyCountry_flags", "113");
		runUpdate(113);
		assertTrue(SDLMain.isRestarting);   // SDLActivity.RestartGame: relaunch alarm set, activity finished
		assertNotNull(shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue(act.isFinishing());
		// The archive is removed after the install, while the description file stays.
		assertFalse(act.getFileStreamPath("update.bin").exists());
		assertTrue(act.getFileStreamPath("update_desc.bin").length() > 0);
		assertEquals(113, act.getSharedPreferences("AutoUpgrade_Save", 0).getInt("CURRENT_VERSION", 0));

		SDLMain.loadFile("res/1001.jet", 0, 0, 0, 0);
		assertEquals(List.of("new A"), fetched);
		SDLMain.loadFile("res/1002.jet", 0, 0, 0, 0);   // version 113 failed: not taken
		SDLMain.loadFile("res/1003.jet", 0, 0, 0, 0);   // version 100 is not newer than SYSTEM_VERSION
		assertEquals(List.of("new A"), fetched);

		// Already at the latest version: nothing is downloaded.
		AutoUpgrade.SetMaximumResVersion(113);
		AutoUpgrade.StartDownload();
		assertFalse(AutoUpgrade.updateInProgress);
	}

	@Test
	public void brokenUpdateDownloadIsCleanedUpAtOnceOrAtNextStart() throws Exception {
		// Repeating the data makes the archive large enough that halving it cuts the gzip stream
		// in the middle.
		byte[] full = updateFile(new int[] {1001}, new int[] {112}, new String[] {"new A".repeat(2000)});
		updateBody = java.util.Arrays.copyOf(full, full.length / 2);   // gzip cut short
		runUpdate(112);
		assertFalse(SDLMain.isRestarting);
		assertFalse(AutoUpgrade.updateInProgress);
		assertFalse(act.getFileStreamPath("update.bin").exists());
		assertEquals(0, act.getSharedPreferences("AutoUpgrade_Save", 0).getInt("UPGRADE_STATE", -1));
		// The saved version is still 110 and the state has been reset to 0.
		assertEquals(110, act.getSharedPreferences("AutoUpgrade_Save", 0).getInt("CURRENT_VERSION", 0));

		// A download that stopped with the process is flushed at the next start.
		act.getSharedPreferences("AutoUpgrade_Save", 0).edit().putInt("UPGRADE_STATE", 2).commit();
		act.openFileOutput("update.bin", 0).close();
		QueitUpdate.FlushFilesFromLastUpdate();   // as SDLMain.run does at start
		assertFalse(act.getFileStreamPath("update.bin").exists());
		assertEquals(0, act.getSharedPreferences("AutoUpgrade_Save", 0).getInt("UPGRADE_STATE", -1));
	}

	@Test
	public void failedInstallKeepsThePreviousLibrary() throws Exception {
		act.getSharedPreferences("AutoUpgrade_Save", 0).edit().putString("LIBRARY_NAME", "libkingdom_v111.so").commit();
		try (OutputStream o = act.openFileOutput("libkingdom_v111.so", 0)) { o.write("lib 111".getBytes()); }
		// A directory takes the place of the second file's target, so writing it fails after the
		// library entry.
		act.getFileStreamPath("up_1001.jet").mkdirs();   // the file after the library cannot be written
		// Hash 0 makes the first entry the library, kingdom.so.
		updateBody = updateFile(new int[] {0, 1001}, new int[] {112, 112}, new String[] {"lib 112", "new A"});
		runUpdate(112);
		assertFalse(SDLMain.isRestarting);
		assertTrue(act.getFileStreamPath("libkingdom_v111.so").exists());
		// The recorded library name and its file are both still the previous version's.
		assertEquals("libkingdom_v111.so", AutoUpgrade.mLibraryName);
	}

	@Test
	public void buildingDataIsMergedIntoTheBuildingsFile() throws Exception {
		// The buildings file begins with an int before its XML; loadFile below returns the XML
		// without it.
		try (OutputStream o = act.openFileOutput("up_1643198307.jet", 0)) {   // as the merge writes it
			w(o, 999);
			o.write("<BuildingsOptionsDefault>\n<Building id=\"1\"/>\n<Building id=\"2\"/>\n</BuildingsOptionsDefault>".getBytes());
		}
		// Each request waits for its answer before the next one starts, so the two merges never
		// overlap.
		SDLMain.mcRequestBuildingInfo(7);
		for (int i = 0; i < 200 && loaded.isEmpty(); i++) sleep(25);
		SDLMain.mcRequestBuildingInfo(8);
		for (int i = 0; i < 200 && loaded.size() < 2; i++) sleep(25);
		assertEquals(List.of(1, 1), loaded);
		SDLMain.loadFile("buildings/1643198307.jet", 0, 0, 0, 0);
		// Both fetched buildings are inserted before the closing tag, in request order.
		assertEquals(List.of("<BuildingsOptionsDefault>\n<Building id=\"1\"/>\n<Building id=\"2\"/>\n\n<Building id=\"7\"/>\n\n<Building id=\"8\"/>\n</BuildingsOptionsDefault>"), fetched);

		// A building image is stored as the path's up_ file, then the engine is told and loads it.
		SDLMain.mcRequestBuildingImage("images/b7.png");
		for (int i = 0; i < 200 && loaded.size() < 3; i++) sleep(25);
		// A building image is reported with code 0, building data with code 1.
		assertEquals(List.of(1, 1, 0), loaded);
		SDLMain.loadFile("images/b7.png", 0, 0, 0, 0);
		assertEquals("PNG", fetched.get(1));
	}

	@Test
	public void httpGetBufferReturnsTheServedBodyOrNull() throws Exception {
		// The "files" context serves the five bytes in full.
		assertEquals("abcde", new String(SDLMain.jni_httpGetBuffer(AutoUpgrade.UPDATE_SERVER_ROOT.replace("updater", "files") + "ok")));
		int closed;
		// The socket is closed as soon as its port is read, so the connection is refused and the
		// result is null.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closed = s.getLocalPort(); }
		assertNull(SDLMain.jni_httpGetBuffer("http://127.0.0.1:" + closed + "/"));
	}

	@Test
	public void failedFileDownloadLeavesNoFile() throws Exception {
		String base = AutoUpgrade.UPDATE_SERVER_ROOT.replace("updater", "files");
		// Both downloads run in the background; the loop below waits for their results.
		new FileDownloader(base + "ok", "ok.bin", "status_bar");
		new FileDownloader(base + "broken", "broken.bin", "status_bar");
		File ok = act.getFileStreamPath("ok.bin"), broken = act.getFileStreamPath("broken.bin");
		// Nine bytes means four bytes ahead of the data plus the five served, which is why the
		// data is read from offset 4.
		for (int i = 0; i < 200 && (ok.length() < 9 || !brokenServed || broken.exists()); i++) sleep(25);
		byte[] okData = Files.readAllBytes(ok.toPath());
		assertEquals("abcde", new String(okData, 4, 5));
		// The dropped download leaves no partial broken.bin.
		assertFalse(broken.exists());
	}
}
