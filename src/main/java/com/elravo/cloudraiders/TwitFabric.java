/*
 * Sends the engine's Twitter requests through the Twitter SDK session and Retrofit. Each public
 * request first asks api for a service interface bound to a host and signed with the active
 * session; when there is none, api has already answered the engine with code 4, and the request is
 * dropped. Otherwise the call gets a callback from answer, which hands SDLMain.TWOnResponse the
 * reply's JSON text or the error message under the caller's requestID. PostScreenshot chains an
 * upload on the upload host into Tweet. Login tells the engine first and then the optional caller
 * callback.
 */
package com.elravo.cloudraiders;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Twitter for the engine. Sign-in ends in SDLMain.TWDidSignIn (0 signed in, 1 failed); every REST call ends
 * in SDLMain.TWOnResponse with its requestID and the answer's JSON (0), the error (1) or "Not LoggedIn" (4).
 * Status calls go through MyStatusService, the others through TwitterService.
 */
public class TwitFabric {
    /** Base URL of Twitter's REST API. */
    public static String API_URL = "https://api.twitter.com";
    /** Base URL of Twitter's media upload API. */
    public static String UPLOAD_URL = "https://upload.twitter.com";

    /** Answers are read as Gson's JSON tree (JsonObject/JsonArray), which Gson 1.x cannot bind to. */
    private static final GsonConverter JSON_TREE = new GsonConverter(new Gson()) {
        // Ignores the requested type and parses the whole body into a JsonElement tree, so every
        // service method below receives a JsonObject or JsonArray.
        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            try {
                // The body is decoded as UTF-8 before parsing.
                return new JsonParser().parse(new InputStreamReader(body.in(), "UTF-8"));
            } catch (Exception e) {
                // Any read or parse error is wrapped in the ConversionException that fromBody is
                // declared to throw.
                throw new ConversionException(e);
            }
        }
    };

    interface TwitterService {
        @POST("/1.1/favorites/create.json")
        void favorite(@Query("id") String tweetId, Callback<JsonObject> cb);

        @POST("/1.1/favorites/destroy.json")
        void unfavorite(@Query("id") String tweetId, Callback<JsonObject> cb);

        @GET("/1.1/favorites/list.json")
        void favorites(Callback<JsonArray> cb);

        @GET("/1.1/search/tweets.json")
        void search(@Query("q") String query, Callback<JsonObject> cb);

        @POST("/1.1/friendships/create.json")
        void follow(@Query("screen_name") String name, @Query("follow") String follow, Callback<JsonObject> cb);

        @POST("/1.1/friendships/destroy.json")
        void unfollow(@Query("screen_name") String name, Callback<JsonObject> cb);

        /**
         * A multipart request whose only part is "media". PostScreenshot creates this service for
         * UPLOAD_URL, not API_URL.
         */
        @Multipart
        @POST("/1.1/media/upload.json")
        void upload(@Part("media") TypedByteArray media, Callback<JsonObject> cb);
    }

    /**
     * theCallback may be null. On either outcome the engine is told first (0 or 1), and only then
     * the caller.
     */
    public static void Login(Activity theActivity, final Callback<TwitterSession> theCallback) {
        TwitterCore.getInstance().logIn(theActivity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                SDLMain.TWDidSignIn(0);
                if (theCallback != null) theCallback.success(result);
            }

            @Override
            public void failure(TwitterException exception) {
                SDLMain.TWDidSignIn(1);
                if (theCallback != null) theCallback.failure(exception);
            }
        });
    }

    public static void Logout() {
        TwitterCore.getInstance().logOut();
    }

    /**
     * Answers as an int flag, 1 while a session is active and 0 otherwise.
     */
    public static int IsConnected() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null ? 1 : 0;
    }

    /** The service at theURL signed with the session's token, or null (reported as 4) when signed out. */
    private static <T> T api(Class<T> theService, String theURL, int requestID) {
        // The session is read once and captured by the interceptor below. A new RestAdapter is
        // built on every call, so each request carries the token that is current when the call is
        // made.
        final TwitterSession aSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (aSession == null) {
            // The engine gets its answer right away, and the caller must skip the request on the
            // null return.
            SDLMain.TWOnResponse(requestID, "Not LoggedIn", 4);
            return null;
        }
        return new RestAdapter.Builder().setEndpoint(theURL).setConverter(JSON_TREE).setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "OAuth oauth_token=\"" + aSession.getAuthToken() + "\"");
            }
        }).build().create(theService);
    }

    /**
     * Makes one callback per request, bound to its requestID. On success, result.data is a JSON
     * tree, so String.valueOf gives its JSON text (or "null" when there is no data), sent with
     * code 0. On failure, the exception message is sent with code 1.
     */
    private static <T> Callback<T> answer(final int requestID) {
        return new Callback<T>() {
            @Override
            public void success(Result<T> result) {
                SDLMain.TWOnResponse(requestID, String.valueOf(result.data), 0);
            }

            @Override
            public void failure(TwitterException exception) {
                SDLMain.TWOnResponse(requestID, exception.getMessage(), 1);
            }
        };
    }

    public static void Tweet(String text, String targetID, String mediaIDs, int requestID) {
        MyStatusService aService = api(MyStatusService.class, API_URL, requestID);
        // A null or empty targetID or mediaIDs becomes null. A targetID such as "123" is parsed to
        // 123L. Text that is not a number makes Long.valueOf throw NumberFormatException here,
        // before any request is sent or any answer reaches the engine.
        if (aService != null) aService.tweet(text, targetID == null || targetID.isEmpty() ? null : Long.valueOf(targetID),
                mediaIDs == null || mediaIDs.isEmpty() ? null : mediaIDs, TwitFabric.<JsonObject>answer(requestID));
    }

    public static void Retweet(String tweetID, int requestID) {
        MyStatusService aService = api(MyStatusService.class, API_URL, requestID);
        if (aService != null) aService.retweet(null, tweetID, TwitFabric.<JsonObject>answer(requestID));
    }

    public static void GetUserTimeline(int requestID) {
        MyStatusService aService = api(MyStatusService.class, API_URL, requestID);
        // Timelines come back as arrays, so the callback is typed JsonArray.
        if (aService != null) aService.get(TwitFabric.<JsonArray>answer(requestID));
    }

    public static void GetMentionsTimeline(int requestID) {
        MyStatusService aService = api(MyStatusService.class, API_URL, requestID);
        if (aService != null) aService.getmentions(TwitFabric.<JsonArray>answer(requestID));
    }

    public static void Favorite(String tweetID, int requestID) {
        TwitterService aService = api(TwitterService.class, API_URL, requestID);
        if (aService != null) aService.favorite(tweetID, TwitFabric.<JsonObject>answer(requestID));
    }

    public static void UnFavorite(String tweetID, int requestID) {
        TwitterService aService = api(TwitterService.class, API_URL, requestID);
        if (aService != null) aService.unfavorite(tweetID, TwitFabric.<JsonObject>answer(requestID));
    }

    public static void GetFavorites(int requestID) {
        TwitterService aService = api(TwitterService.class, API_URL, requestID);
        // Favorites come back as an array, unlike the other TwitterService calls.
        if (aService != null) aService.favorites(TwitFabric.<JsonArray>answer(requestID));
    }

    public static void Search(String query, int requestID) {
        TwitterService aService = api(TwitterService.class, API_URL, requestID);
        if (aService != null) aService.search(query, TwitFabric.<JsonObject>answer(requestID));
    }

    public static void Follow(String name, String follow, int requestID) {
        TwitterService aService = api(TwitterService.class, API_URL, requestID);
        if (aService != null) aService.follow(name, follow, TwitFabric.<JsonObject>answer(requestID));
    }

    public static void UnFollow(String name, int requestID) {
        TwitterService aService = api(TwitterService.class, API_URL, requestID);
        if (aService != null) aService.unfollow(name, TwitFabric.<JsonObject>answer(requestID));
    }

    /** Uploads the image, then tweets the status (a reply to id when given) with the new media id. */
    public static void PostScreenshot(final String status, final String id, byte[] imageData, final int requestID) {
        // The service is bound to the upload host. When signed out, code 4 is reported and nothing
        // is uploaded.
        TwitterService aService = api(TwitterService.class, UPLOAD_URL, requestID);
        // The image bytes are sent untyped as application/octet-stream in the "media" part.
        if (aService != null) aService.upload(new TypedByteArray("application/octet-stream", imageData), new Callback<JsonObject>() {
            @Override
            public void success(Result<JsonObject> result) {
                // Takes the new media id from the upload reply and tweets with the same requestID.
                // The engine therefore hears only the tweet's outcome on success; Tweet checks the
                // session again.
                Tweet(status, id, result.data.get("media_id_string").getAsString(), requestID);
            }

            @Override
            public void failure(TwitterException exception) {
                // A failed upload is reported as code 1, and no tweet is attempted.
                SDLMain.TWOnResponse(requestID, exception.getMessage(), 1);
            }
        });
    }
}
