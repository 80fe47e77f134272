/*
 * Runs the game's social code under Robolectric, with SDLMain's engine callbacks replaced by a
 * shadow that writes each call as one text line into a shared list, so tests assert exactly what
 * the engine would have received. Each test starts a loopback HTTP server on a free port and
 * points the Graph or Twitter base URL at it. The server records every request line and body, in
 * order, for later checks. Because answers reach the engine asynchronously, tests poll with await,
 * which idles the main looper between checks. tearDown stops the server, clears the current
 * Facebook token and logs out of Twitter, so no login carries into the next test.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Facebook, Twitter, Play Games and Google accounts as the engine calls them through SDLMain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialTest.ShadowSDLMain.class)
public class SocialTest {

    /** What reached the engine, one "Native|arg|arg" line per call. */
    static final List<String> engine = Collections.synchronizedList(new ArrayList<String>());

    @Implements(SDLMain.class)
    public static class ShadowSDLMain {
        @Implementation
        protected static void FBDidSignIn(int theSuccess) { engine.add("FBDidSignIn|" + theSuccess); }
        @Implementation
        protected static void FBMakeRequestFinished(String theResult, int theRequestID, int theError) {
            // Arguments are reordered to id, error, result, so await can match on an id prefix
            // such as "FBMakeRequestFinished|7" whatever the result text is.
            engine.add("FBMakeRequestFinished|" + theRequestID + "|" + theError + "|" + theResult);
        }
        @Implementation
        protected static void TWDidSignIn(int theSuccess) { engine.add("TWDidSignIn|" + theSuccess); }
        @Implementation
        protected static void TWOnResponse(int theRequestID, String theResult, int theError) {
            engine.add("TWOnResponse|" + theRequestID + "|" + theError + "|" + theResult);
        }
        @Implementation
        protected static void mcSetFlags(int theFlag, int theValue) { engine.add("mcSetFlags|" + theFlag + "|" + theValue); }
        /**
         * Only the user is recorded; the expiry is dropped, so assertions compare just the name.
         */
        @Implementation
        protected static void SetCurrentLoggedUser(String theUser, int theExpire) { engine.add("SetCurrentLoggedUser|" + theUser); }
    }

    HttpServer server;
    /**
     * Synchronized because the server handler thread adds to it while the test thread reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    ActivityController<SDLActivity> controller;
    SDLActivity activity;
    AccountManager accounts;

    /** The server answers each path with its status and body; the request line and body are kept. */
    void serve(final String path, final int status, final String answer) {
        // HttpServer routes a request to the context with the longest matching path prefix, so a
        // context for "/" catches any path the others don't claim.
        server.createContext(path, exchange -> {
            // The whole body is read before answering; a GET has an empty body, which is why
            // recorded lines end with a trailing space.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte length goes out as Content-Length; every answer used here is
            // non-empty, so none is sent chunked.
            exchange.sendResponseHeaders(status, out.length);
            // Closing the response stream completes the exchange.
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
    }

    String url() {
        // The server binds port 0, so the real port is read back from its address.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() throws Exception {
        // engine is static and shared by every test, so it is emptied first.
        engine.clear();
        MCAccountManager.mInstance = null;
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // setup() takes the activity through create, start and resume, so its start-up work has
        // already run when the test begins.
        controller = Robolectric.buildActivity(SDLActivity.class).setup();
        activity = controller.get();
        accounts = AccountManager.get(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
        AccessToken.setCurrentAccessToken(null);
        TwitFabric.Logout();
    }

    /** Lets the main looper run until a call starting with prefix reaches the engine. */
    String await(String prefix) throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Running the posted main-thread tasks lets callbacks queued there reach the engine;
            // the sleep gives the server and worker threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating a synchronizedList requires holding its lock, or a concurrent add could
            // throw during the loop.
            synchronized (engine) {
                for (String s : engine)
                    if (s.startsWith(prefix)) return s;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return only satisfies the compiler.
        fail("never reached the engine: " + prefix + " in " + engine);
        return null;
    }

    @Test
    public void facebookLoginGraphRequestAndDialogs() throws Exception {
        // Before login there is no connection and the token is an empty string, not null.
        assertEquals(0, SDLMain.jni_IsConnectedToFB());
        assertEquals("", SDLMain.jni_GetFBToken());
        SDLMain.jni_LoginToFB(1);
        await("FBDidSignIn|0");
        assertEquals(1, SDLMain.jni_IsConnectedToFB());
        String token = SDLMain.jni_GetFBToken();
        assertFalse(token.isEmpty());
        // The expiration is compared in seconds, so the current time is divided by 1000.
        assertTrue(SDLMain.jni_GetFBTokenExpiration() > System.currentTimeMillis() / 1000);

        GraphRequest.graphUrl = url();
        serve("/me/friends", 200, "{\"data\":[{\"id\":\"42\"}]}");
        serve("/me/apprequests", 200, "{\"request\":\"777\",\"to\":[\"42\"]}");
        serve("/me/feed", 200, "{\"id\":\"1_2\"}");
        SDLMain.jni_FBMakeRequest("me/friends", "fields=id", "GET", 7);
        assertEquals("FBMakeRequestFinished|7|0|{\"data\":[{\"id\":\"42\"}]}", await("FBMakeRequestFinished|7"));
        // The token is placed first in the query, ahead of the request's own parameters; index 0
        // because this is the first request the server saw.
        assertEquals("GET /me/friends?access_token=" + token + "&fields=id ", requests.get(0));

        SDLMain.jni_FBMakeDialog("MakeDialog", "message=hi&to=42", 8);
        // The dialog is answered by /me/apprequests, and its "request" key reaches the engine as
        // "requestId" while "to" passes through.
        assertEquals("FBMakeRequestFinished|8|0|{\"requestId\":\"777\",\"to\":[\"42\"]}", await("FBMakeRequestFinished|8"));
        SDLMain.jni_FBMakeDialog("MakeDialogFeed", "link=http%3A%2F%2Fx&description=d", 9);
        assertEquals("FBMakeRequestFinished|9|0|{\"id\":\"1_2\"}", await("FBMakeRequestFinished|9"));
        assertTrue(requests.get(2), requests.get(2).startsWith("POST /me/feed?access_token=" + token));
        assertTrue(requests.get(2).contains("name=\"link\"\r\n\r\nhttp://x\r\n"));

        // Stars from flag 12 are posted as the score; a request link that arrives while the game runs fetches its last id.
        serve("/me/scores", 200, "{\"success\":true}");
        // No other context matches "/6662", so this catch-all answers the request-id fetch.
        serve("/", 200, "{\"data\":\"gift\"}");
        // Setting flag 12 to 345 posts 345 as the score, reported to the engine with request id
        // -1.
        SDLMain.mcSetFlag(12, 345);
        assertEquals("FBMakeRequestFinished|-1|0|{\"success\":true}", await("FBMakeRequestFinished|-1"));
        assertTrue(requests.get(3), requests.get(3).startsWith("POST /me/scores?access_token=" + token));
        assertTrue(requests.get(3).contains("name=\"score\"\r\n\r\n345\r\n"));
        // The VIEW intent carries two request ids, 6661 and 6662; only the last one, 6662, is
        // fetched.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudraiders://open?request_ids=6661,6662")));
        // Polls until a fifth request has been recorded, again about five seconds at most.
        for (int i = 0; i < 500 && requests.size() < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("GET /6662?access_token=" + token + " ", requests.get(4));
    }

    @Test
    public void facebookFailedRequestsReachEngineAsErrors() throws Exception {
        // Flag 12 is set while logged out; the assertion below checks that no score post follows.
        SDLMain.mcSetFlag(12, 5);
        SDLMain.jni_FBMakeRequest("me/friends", "", "GET", 3);
        // A request made while logged out fails with error 4 and the text "Not LoggedIn" instead
        // of reaching the server.
        assertEquals("FBMakeRequestFinished|3|4|Not LoggedIn", await("FBMakeRequestFinished|3"));
        assertFalse("no score while logged out: " + engine, engine.toString().contains("FBMakeRequestFinished|-1"));

        SDLMain.jni_LoginToFB(1);
        await("FBDidSignIn|0");
        GraphRequest.graphUrl = url();
        serve("/me/score", 400, "{\"error\":{\"message\":\"(#200) no permission\",\"code\":200}}");
        serve("/me/apprequests", 200, "{}");
        SDLMain.jni_FBMakeRequest("me/score", "score=5", "POST", 4);
        String answer = await("FBMakeRequestFinished|4");
        // A 400 answer reaches the engine as error 1 and carries the Graph error message.
        assertTrue(answer, answer.startsWith("FBMakeRequestFinished|4|1|") && answer.contains("(#200) no permission"));
        SDLMain.jni_FBMakeDialog("MakeDialog", "message=hi", 5);
        // The "{}" answer from apprequests holds no request, so the dialog reports "Canceled" with
        // error 1.
        assertEquals("FBMakeRequestFinished|5|1|Canceled", await("FBMakeRequestFinished|5"));
    }

    @Test
    public void twitterTweetGoesThroughMyStatusService() throws Exception {
        assertEquals(0, SDLMain.jni_IsConnectedToTwitter());
        // A tweet sent before login is refused with error 4, the same way a logged-out Facebook
        // request is.
        SDLMain.jni_TWTweet("early", "", "", 1);
        assertEquals("TWOnResponse|1|4|Not LoggedIn", await("TWOnResponse|1"));
        SDLMain.jni_LoginToTwitter(1);
        await("TWDidSignIn|0");
        assertEquals(1, SDLMain.jni_IsConnectedToTwitter());

        TwitFabric.API_URL = url();
        serve("/1.1/statuses/update.json", 200, "{\"id_str\":\"555\",\"text\":\"Hello raiders\"}");
        // The second argument, "12", becomes in_reply_to_status_id, and the space in the status is
        // form-encoded as "+".
        SDLMain.jni_TWTweet("Hello raiders", "12", "", 2);
        assertEquals("TWOnResponse|2|0|{\"id_str\":\"555\",\"text\":\"Hello raiders\"}", await("TWOnResponse|2"));
        assertEquals("POST /1.1/statuses/update.json?status=Hello+raiders&in_reply_to_status_id=12 ", requests.get(0));
        // A reply goes to the same update endpoint, with the given id as in_reply_to_status_id.
        SDLMain.jni_TWReplyTo("Thanks", "34", 5);
        assertEquals("TWOnResponse|5|0|{\"id_str\":\"555\",\"text\":\"Hello raiders\"}", await("TWOnResponse|5"));
        assertEquals("POST /1.1/statuses/update.json?status=Thanks&in_reply_to_status_id=34 ", requests.get(1));

        // No context serves the retweet path, so the server answers 404 and the engine gets error
        // 1.
        SDLMain.jni_TWRetweet("99", 3);
        String failed = await("TWOnResponse|3");
        assertTrue(failed, failed.startsWith("TWOnResponse|3|1|"));
        SDLMain.jni_LogoutFromTwitter();
        assertEquals(0, SDLMain.jni_IsConnectedToTwitter());
    }

    @Test
    public void playGamesSignInAchievementLeaderboardAndSignOut() throws Exception {
        // Activity start-up alone sets flag 1074 to 1 while no player is signed in.
        await("mcSetFlags|1074|1");
        assertEquals(0, SDLMain.IsSigned());
        // A "com.google" account must exist before sign-in can connect.
        shadowOf(accounts).addAccount(new Account("raider@example.com", "com.google"));
        SDLMain.SignInGPGS();
        await("mcSetFlags|1074|2");
        assertEquals(1, SDLMain.IsSigned());
        assertEquals("raider@example.com", SDLMain.GetSetting_String("gpgsid", "", ""));
        // The saved name is the part of the account name before "@".
        assertEquals("raider", SDLMain.GetSetting_String("SOCNETS_GPGS_NAME", "", ""));

        SDLMain.GiveAchivement("ach_first_raid");
        SDLMain.SetCurrentCB(1500);
        // The lower second score leaves the leaderboard at 1500, the highest so far.
        SDLMain.SetCurrentCB(900);
        android.content.SharedPreferences games = activity.getSharedPreferences("gms_games_raider@example.com", 0);
        assertTrue(games.getBoolean("achievement_ach_first_raid", false));
        assertEquals(1500, games.getLong("leaderboard_YOUR_LEADERBOARD_ID", 0));
        SDLMain.OpenAchivements(0);
        // Opening achievements starts an activity with the Play Games achievements action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());

        // Cleared so the check below sees only what sign-out sends.
        engine.clear();
        SDLMain.SignOutGPGS();
        assertEquals(0, SDLMain.IsSigned());
        // Sign-out sends exactly one flag update, 1074 back to 1.
        assertEquals(List.of("mcSetFlags|1074|1"), engine);

        // An app switch keeps a signed-out player signed out; only the player's own sign-in connects.
        engine.clear();
        // A full background-and-return cycle; the engine gets flag 1 again but no automatic
        // sign-in.
        controller.pause().stop().restart().resume();
        await("mcSetFlags|1074|1");
        assertEquals(0, SDLMain.IsSigned());
        SDLMain.SignInGPGS();
        await("mcSetFlags|1074|2");
        assertEquals(List.of("mcSetFlags|1074|1", "mcSetFlags|1074|2"), engine);
    }

    @Test
    public void googleAccountsIdEmailsAndLoggedUser() throws Exception {
        // With no accounts on the device the Google id is the empty string.
        assertEquals("", SDLMain.jni_GetGoogleID());
        Account ann = new Account("ann@example.com", "com.google");
        shadowOf(accounts).addAccount(ann);
        shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
        // An account of another type is left out of both the id and the email list.
        shadowOf(accounts).addAccount(new Account("carl@example.com", "com.other"));
        AccountHelper.SetFBEmail("ann@fb.example.com");
        assertEquals("ann@example.com", SDLMain.jni_GetGoogleID());
        // Each Google account follows "~~~", and the Facebook email follows a further "~~~~".
        assertEquals("~~~ann@example.com~~~bob@example.com~~~~ann@fb.example.com", SDLMain.jni_getEmails());

        // The token is set for this exact audience scope, so only a request for that scope
        // receives "tok-1".
        accounts.setAuthToken(ann, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", "tok-1");
        SDLMain.jni_GetGoogleToken();
        // The token arrives on another thread; this polls the setting for up to about three
        // seconds.
        for (int i = 0; i < 300 && SDLMain.GetSetting_String("gauth_token", "", "").isEmpty(); i++)
            Thread.sleep(10);
        assertEquals("tok-1", SDLMain.GetSetting_String("gauth_token", "", ""));

        // A user picked once is saved, so the next request finds it without asking again.
        shadowOf(accounts).removeAllAccounts();
        shadowOf(accounts).addAccount(ann);
        final List<String> got = new ArrayList<String>();
        MCAccountManager.getInst().GetGoogleAccountID((name, token) -> got.add(name));
        assertEquals("ann@example.com", MCAccountManager.getInst().GetLoggedUser());
        assertEquals("SetCurrentLoggedUser|ann@example.com", await("SetCurrentLoggedUser"));
        // Setting flag 5 to 0 clears the logged user.
        SDLMain.mcSetFlag(5, 0);
        assertEquals("", MCAccountManager.getInst().GetLoggedUser());
        assertEquals(List.of("ann@example.com"), got);
    }

    /** The account request is answered, empty, when the device has no Google account and when the
     *  player taps outside the account choice. */
    @Test
    public void googleAccountRequestIsAnsweredWhenNoAccountIsChosen() throws Exception {
        final List<String> got = new ArrayList<String>();
        // With no Google accounts the callback is answered at once, with an empty name and token,
        // written "|".
        MCAccountManager.getInst().GetGoogleAccountID((name, token) -> got.add(name + "|" + token));
        assertEquals(List.of("|"), got);
        assertEquals(MCAccountManager.STATE_NONE, MCAccountManager.getInst().mStateNow);

        shadowOf(accounts).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
        MCAccountManager.getInst().GetGoogleAccountID((name, token) -> got.add(name + "|" + token));
        // Two accounts make the manager show its profile choice dialog.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice instanceof MCAccountManager.SelectProfileDialog);
        // An outside touch dismisses the dialog; idling lets the dismissal and its callback run.
        choice.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(choice.isShowing());
        // The dismissed choice is answered like the empty device, and the state returns to
        // STATE_NONE.
        assertEquals(List.of("|", "|"), got);
        assertEquals(MCAccountManager.STATE_NONE, MCAccountManager.getInst().mStateNow);
    }
}
