// Stand-in for Twitter Kit's Callback: a Retrofit 1 callback that hands the answer on as a Result and a
// failure as a TwitterException.
package com.twitter.sdk.android.core;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void success(T t, Response response) {
        success(new Result<T>(t, response));
    }

    @Override
    public final void failure(RetrofitError error) {
        // Keeps only the message, where Twitter Kit wraps the error in a TwitterApiException.
        failure(new TwitterException(error.getMessage()));
    }
}
