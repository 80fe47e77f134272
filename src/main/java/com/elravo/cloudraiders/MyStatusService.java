/*
 * Declares a Retrofit interface for Twitter API 1.1 status calls: posting or retweeting a status
 * and reading the user and mention timelines, each passing its JSON result to a callback.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

interface MyStatusService {
    @POST("/1.1/statuses/update.json")
    void tweet(@Query("status") String text,
              @Query("in_reply_to_status_id") Long repliedTweetId,
              @Query("media_ids") String mediaIds,
              Callback<JsonObject> cb);
    
    @GET("/1.1/statuses/user_timeline.json")
    void get(Callback<JsonArray> cb);
    
    @GET("/1.1/statuses/mentions_timeline.json")
    void getmentions(Callback<JsonArray> cb);
    
    /**
     * tweet_id fills the path segment, while id is sent as a separate query parameter.
     */
    @POST("/1.1/statuses/retweet/{tweet_id}.json")
    void retweet(@Query("id") Long repliedTweetId, @Path("tweet_id") String tweetId, Callback<JsonObject> cb);
}
