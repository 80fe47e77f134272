/*
 * Bridges the game engine to the Facebook SDK: it logs the player in and out, asks for extra
 * permissions, runs Graph API calls, shows game-request dialogs, posts photos and scores, and
 * records app events. OnCreate must run first, because it initialises the SDK, creates the
 * CallbackManager that later login and dialog callbacks are registered on, and builds the token
 * and profile trackers. Login results arrive through onActivityResult, which forwards them to the
 * CallbackManager; the registered callback then calls OnStateChange, which reports sign-in and any
 * pending reauthorisation back to SDLMain. Graph requests are started on the UI thread through
 * SDLActivity.mSingleton and answer asynchronously through SDLMain.FBMakeRequestFinished with the
 * caller's request id and a numeric status.
 */
package com.elravo.cloudraiders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

public class FBInterface {
    private String TAG = "FB_interface";

    /**
     * Set only by ReauthWithPermission and consumed by the next OnStateChange, which reports the
     * outcome for mPendingReauthPermission and then clears both fields.
     */
    private boolean pendingPublishReauthorization = false;
    private String mPendingReauthPermission = "";
    /**
     * Request id handed in by OnCreate; OnStateChange loads it after the first successful login
     * and then sets it to null, so later logins skip it.
     */
    private String mRequestID = "";

    /**
     * Created lazily by GetLogger against the singleton activity, so every Log overload shares one
     * logger.
     */
    public AppEventsLogger mLogger = null;
    public AppEventsLogger GetLogger() {
        if (mLogger == null) {
            IntLog.d(TAG, "GetLogger");
            mLogger = AppEventsLogger.newLogger(SDLActivity.mSingleton);
        }
        return mLogger;
    }

    /**
     * Null until OnCreate; onActivityResult and ShowRequestDialog dereference it, and OnDestroy
     * dereferences both trackers, so all of them need OnCreate to have run.
     */
    private CallbackManager           mCallbackManager    = null;
    private AccessTokenTracker        mAccessTokenTracker = null;
    private ProfileTracker            mProfileTracker     = null;

    public void OnCreate(Bundle savedInstanceState, String requestId) {
        IntLog.d(TAG, "OnCreate: " + savedInstanceState);

        // The SDK is initialised before the CallbackManager and LoginManager calls that follow.
        FacebookSdk.sdkInitialize(SDLActivity.mSingleton.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        // Success, cancel and error all take the same route: OnStateChange rereads the current
        // access token instead of using the LoginResult, so a cancelled login while a token
        // already exists still reports signed in.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                IntLog.d(TAG, "FacebookCallback: LoginResult.onSuccess: with result = " + loginResult);
                OnStateChange();
            }

            @Override
            public void onCancel() {
                IntLog.d(TAG, "FacebookCallback: LoginResult.onCancel");
                OnStateChange();
            }

            @Override
            public void onError(FacebookException e) {
                IntLog.d(TAG, "FacebookCallback: LoginResult.onError with error = " + e);
                OnStateChange();
            }
        });

        // Both trackers only log the old and new values; OnDestroy stops them.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                IntLog.d(TAG, "AccessTokenTracker: old = " + oldAccessToken + " new = " + currentAccessToken);
            }
        };
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                IntLog.d(TAG, "ProfileTracker: old = " + oldProfile + " new = " + currentProfile);
            }
        };
        mRequestID = requestId;

    }

    public void OnDestroy() {
        IntLog.d(TAG, "OnDestroy");
        mAccessTokenTracker.stopTracking();
        mProfileTracker.stopTracking();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntLog.d(TAG, "onActivityResult with requestCode = " + requestCode + " and resultCode = " +resultCode);

        // Without this forwarding, the login and game-request callbacks registered on
        // mCallbackManager never fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when a token already exists; otherwise starts a read-permission login through
     * OpenSession, which uses allowUI only in its log line.
     */
    public void Login(boolean allowUI) {
        if (!IsLoggedIn()) {
            IntLog.d(TAG, "Login");
            OpenSession(null, allowUI);
        }
    }

    public void Logout(int flagClearAccessToken) {
        if (IsLoggedIn()) {
            LoginManager.getInstance().logOut();
        }
    }

    public boolean IsLoggedIn() {
        return (AccessToken.getCurrentAccessToken() != null);
    }

    public void OpenSession(Bundle savedInstanceState, boolean allowUI) {
        IntLog.d(TAG, "OpenSession bundle = " + savedInstanceState + ", allowUI = " + allowUI);
        if (!IsLoggedIn()) {
            // Asks only for public_profile; further permissions come later through
            // ReauthWithPermission.
            LoginManager.getInstance().logInWithReadPermissions(SDLActivity.mSingleton, Arrays.asList("public_profile"));
        }
    }

    /**
     * Reports FBDidSignIn(0) to SDLMain when a token exists and FBDidSignIn(1) when not, then
     * settles any pending reauthorisation.
     */
    private void OnStateChange() {
        IntLog.d(TAG, "OnStateChange state");
        if (IsLoggedIn()) {
            IntLog.d(TAG, "OnStateChange: IsLoggedIn");
            // mRequestID is nulled after one fetch, so the id given to OnCreate is loaded at most
            // once.
            if (this.mRequestID != null) {
                getRequestData(this.mRequestID);
                this.mRequestID = null;
            }
            IntLog.d(TAG, "Logged in to FB");
            SDLMain.FBDidSignIn(0);
            ReferralHelper.OnLoginFacebook();
        } else {
            IntLog.d(TAG, "OnStateChange: not IsLoggedIn");
            IntLog.d(TAG, "Logged out from FB");
            SDLMain.FBDidSignIn(1);
        }
        // Reauth outcomes: 0 when the token now holds the permission, 1 when logged in but it was
        // not granted, 3 when the login left no token; each path clears the flag and the
        // permission, so one ReauthWithPermission yields one report.
        if (pendingPublishReauthorization && IsLoggedIn()) {
            IntLog.d(TAG, "OnStateChange: pendingPublishReauthorization");
            pendingPublishReauthorization = false;
            if (!hasPermission(mPendingReauthPermission)) {
                IntLog.d(TAG, "OnSessionStateChange haven't found permission " + mPendingReauthPermission + " in session");
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
            }
            else {
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 0);
            }
            mPendingReauthPermission = "";
        } else if (pendingPublishReauthorization) {
            pendingPublishReauthorization = false;
            IntLog.d(TAG, "pendingPublishReauthorization completed");
            SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 3);
            mPendingReauthPermission = "";
        }
    }

    /**
     * True when every element of subset is in superset; an empty subset gives true. Example: [a]
     * against {b} returns false at the first element.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the single name in a list for isSubsetOf, so the result is whether the token's granted
     * set contains it; false whenever logged out.
     */
    public boolean hasPermission(String permission) {
        if (IsLoggedIn()) {
            Set<String> PERMISSIONS = AccessToken.getCurrentAccessToken().getPermissions();
            return isSubsetOf(Arrays.asList(permission), PERMISSIONS);
        } else {
            return false;
        }
    }

    /**
     * The pending state is set before the publish login starts, so the callback's OnStateChange
     * knows to report it; when logged out it reports 3 at once without any dialog.
     */
    public void ReauthWithPermission(String thePermission) {
        IntLog.d(TAG, "ReauthWithPermission with " + thePermission);
        if (IsLoggedIn()) {
            mPendingReauthPermission = thePermission;
            pendingPublishReauthorization = true;
            LoginManager.getInstance().logInWithPublishPermissions(SDLActivity.mSingleton, Arrays.asList(thePermission));
        }
        else {
            SDLMain.FBReauthWithPermissionFinished(thePermission, 3);
        }
    }

    /**
     * Empty string when logged out.
     */
    public String GetToken() {
        String OutputRes = "";
        if (IsLoggedIn()) {
            OutputRes = AccessToken.getCurrentAccessToken().getToken();
        }
        return OutputRes;
    }
    /**
     * Expiry as whole seconds since the epoch, 0 when logged out. Example: 5,500 ms gives
     * 5,500/1000 = 5. The int cast holds values only up to Integer.MAX_VALUE seconds.
     */
    public int GetTokenExpires() {
        int OutputRes = 0;
        if (IsLoggedIn()) {
            Date aDate = AccessToken.getCurrentAccessToken().getExpires();
            OutputRes = (int)(aDate.getTime()/1000);
        }
        return OutputRes;
    }

    /**
     * Sends a Graph API request for graphPath and reports through SDLMain.FBMakeRequestFinished
     * with requestID: 4 at once when logged out, 1 with the error text on a Graph error, 0 with
     * the response JSON, 2 when the JSON cannot be read. The request is built and started on the
     * UI thread and completes asynchronously.
     */
    public void MakeAPICall(final String graphPath, final Bundle postParams, final String method, final int requestID) {
        IntLog.d(TAG, "MakeAPICall with " + graphPath);
        if (!IsLoggedIn()) {
            SDLMain.FBMakeRequestFinished("Not LoggedIn", requestID, 4);
        }
        else {
            SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() {
                    IntLog.d(TAG, "MakeAPICall RUN with " + graphPath);
                    // method is matched case-sensitively; anything other than exactly POST or
                    // DELETE, such as post or PUT, becomes GET, and a null method throws inside
                    // this Runnable.
                    HttpMethod aMethod = HttpMethod.GET;
                    if (method.equals("POST")){
                        aMethod = HttpMethod.POST;
                    } else if (method.equals("DELETE")) {
                        aMethod = HttpMethod.DELETE;
                    }
                    GraphRequest request = GraphRequest.newGraphPathRequest(
                            AccessToken.getCurrentAccessToken(),
                            graphPath,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    IntLog.d(TAG, "MakeAPICall onCompleted " + response);
                                    FacebookRequestError error = response.getError();
                                    if (error != null) {
                                        IntLog.d("SOCNETS", "Request failed with: "+error);
                                        SDLMain.FBMakeRequestFinished(error.toString(), requestID, 1);
                                    }
                                    else {
                                        try{
                                            IntLog.d("SOCNETS", "Request fired with no error");
                                            // A response without a JSON object leaves json null,
                                            // so json.toString throws and the catch reports status
                                            // 2.
                                            JSONObject json = response.getJSONObject();
                                            IntLog.d(TAG, "MakeAPICall [" + graphPath + "] with id " + requestID + " and params [" + postParams + "] -> JSON: " + json);
                                            SDLMain.FBMakeRequestFinished(json.toString(), requestID, 0);
                                            // The toast is shown only for photo uploads, after the
                                            // engine has already been told status 0.
                                            if (graphPath.equals("me/photos")) {
                                                Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Posted to Facebook", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception ex) {
                                            SDLMain.FBMakeRequestFinished("Failed to get JSON from resonse", requestID, 2);
                                            IntLog.d(TAG, "MakeAPICall failed to get JSON");
                                        }
                                    }
                                }
                            });

                    // Parameters are optional; the method chosen above is applied after the
                    // request is built and before it is sent.
                    if(postParams != null) {
                        request.setParameters(postParams);
                    }
                    request.setHttpMethod(aMethod);
                    request.executeAsync();
                }
            });
        }
    }

    /**
     * Opens no dialog: posts postParams straight to me/feed, with the same status codes as
     * MakeAPICall.
     */
    public void ShowFeedDialog(final Bundle postParams, final int requestID) {
        MakeAPICall("me/feed", postParams, "POST", requestID);
    }

    /**
     * Codes: 0 sent (the result as JSON), 1 cancelled or no request id, 2
     * FacebookOperationCanceledException, 3 any other error. postParams must be non-null.
     */
    public void ShowRequestDialog(final Bundle postParams, final int requestID) {
        // When logged out, the engine gets status 4 and no dialog opens.
        if (!IsLoggedIn()) {
            SDLMain.FBMakeRequestFinished("Not LoggedIn", requestID, 4);
        }
        else {
            SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() {
                    // message, data and to come straight from postParams; a missing key gives
                    // null.
                    GameRequestContent aContent = new GameRequestContent.Builder()
                            .setMessage(postParams.getString("message"))
                            .setData(postParams.getString("data"))
                            .setTo(postParams.getString("to"))
                            .build();
                    GameRequestDialog aRequestsDialog = new GameRequestDialog(SDLActivity.mSingleton);
                    // Registered on the shared mCallbackManager, so the dialog's result only
                    // arrives once the activity forwards it through onActivityResult.
                    aRequestsDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {

                        @Override
                        public void onSuccess(GameRequestDialog.Result gameRequestResult) {
                            IntLog.d(TAG, "FacebookCallback: GameRequestDialog.onSuccess: with result = " + gameRequestResult);
                            String requestId = gameRequestResult.getRequestId();
                            // A success with no request id is treated as a cancel.
                            if (requestId != null) {
                                Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                                Gson gson = new Gson();
                                // The whole Result object is serialised with Gson and passed on
                                // with status 0.
                                SDLMain.FBMakeRequestFinished(gson.toJson(gameRequestResult),requestID, 0);
                            } else {
                                SDLMain.FBMakeRequestFinished("Canceled",requestID, 1);
                            }
                        }

                        @Override
                        public void onCancel() {
                            IntLog.d(TAG, "FacebookCallback: GameRequestDialog.onCancel");
                            SDLMain.FBMakeRequestFinished("Canceled",requestID, 1);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            IntLog.d(TAG, "FacebookCallback: GameRequestDialog.onError with error = " + error);
                            if (error instanceof FacebookOperationCanceledException) {
                                SDLMain.FBMakeRequestFinished(error.toString(), requestID, 2);
                            } else {
                                Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Error sending request", Toast.LENGTH_SHORT).show();
                                SDLMain.FBMakeRequestFinished("Generic error",requestID, 3);
                            }
                        }
                    });
                    aRequestsDialog.show(aContent);
                }
            });
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and uploads it to me/photos as the
     * picture field with an empty message; the status comes back through MakeAPICall, which also
     * shows the Posted to Facebook toast on success.
     */
    public void PublishPhoto(Bitmap bitmap, Bundle params, int requestID) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        Bundle photoParams = new Bundle();
        photoParams.putString("message","");
        photoParams.putByteArray("picture", byteArray);
        MakeAPICall("me/photos", photoParams, "POST", requestID);
    }

    /**
     * theParams must be non-null, since its size is read for the log line.
     */
    public void Log(String theEvent, Bundle theParams) {
        IntLog.d(TAG, "Logging event: " + theEvent + " / params size: " + theParams.size());
        // GetLogger builds the logger on first use, so these overloads need SDLActivity.mSingleton
        // to exist.
        if (GetLogger() != null) {
            GetLogger().logEvent(theEvent, theParams);
        }
    }

    public void Log(String theEvent, double theSum, Bundle theParams) {
        IntLog.d(TAG, "Logging event: " + theEvent + " / sum: " + theSum);
        if (GetLogger() != null) {
            GetLogger().logEvent(theEvent, theSum, theParams);
        }
    }

    public void Log(String theEvent, int theSum, Bundle theParams) {
        IntLog.d(TAG, "Logging event: " + theEvent + " / sum: " + theSum);
        if (GetLogger() != null) {
            GetLogger().logEvent(theEvent, theSum, theParams);
        }
    }

    public void Log(String theEvent) {
        IntLog.d(TAG, "Logging event: " + theEvent);
        if (GetLogger() != null) {
            GetLogger().logEvent(theEvent);
        }
    }

    /**
     * Runs on a new thread because executeAndWait blocks until the answer arrives. A readable
     * custom_audience_third_party_id is stored as the CustomFPID setting and flag 701 is set to 1;
     * a missing JSON object, a missing field or any parse error leaves app_user_id null and stores
     * FAIL instead.
     */
    public    void  RequestUserID() {
        IntLog.d(TAG, "Requesting third party - thread creating");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                GraphRequest request = GraphRequest.newCustomAudienceThirdPartyIdRequest(AccessToken.getCurrentAccessToken(), SDLActivity.mSingleton, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        String app_user_id = null;
                        JSONObject graphObject = response.getJSONObject();
                        try {
                            if(graphObject != null) {
                                app_user_id = graphObject.getString("custom_audience_third_party_id");
                            }
                        } catch(Exception e) {
                        }
                        if (app_user_id != null) {
                            IntLog.d(TAG, "Got third party: " + app_user_id);
                            SDLMain.SetSetting_String("CustomFPID", "", app_user_id);
                            SDLMain.mcSetFlags(701, 1);
                        }
                        else {
                            IntLog.d(TAG, "Got third party: null");
                            SDLMain.SetSetting_String("CustomFPID", "", "FAIL");
                        }
                    }
                });
                IntLog.d(TAG, "Requesting third party");
                request.executeAndWait();
            }
        })).start();
    }

    /**
     * Loads the request only when logged in and theRequest is non-null; otherwise it is dropped,
     * not kept for a later login as OnCreate's id is.
     */
    public void SetNewRequest(String theRequest) {
        IntLog.d(TAG, "Set new request: " + theRequest);
        if (IsLoggedIn()) {
            IntLog.d(TAG, "We are logged");
            if (theRequest != null) {
                IntLog.d(TAG, "Getting request data");
                getRequestData(theRequest);
            }
        }
    }

    /**
     * GETs the object at inRequestId and reads its data string; a missing field makes getString
     * throw, which the empty catch absorbs, and the value is only logged.
     */
    private void getRequestData(final String inRequestId) {
        IntLog.d("SOCNETS", "Loading request data for " + inRequestId);
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), inRequestId, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        String app_data = null;
                        JSONObject graphObject = response.getJSONObject();
                        IntLog.d("SOCNETS", "Completed request data: " + response.toString());
                        try {
                            if (graphObject != null) {
                                if (graphObject.getString("data") != null) {
                                    app_data = graphObject.getString("data");
                                    IntLog.d("SOCNETS", "Loaded data: " + app_data);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }); request.setHttpMethod(HttpMethod.GET);
                request.executeAsync();
            }
        });
    }
    /**
     * Issues a DELETE for inRequestId and shows Request deleted when the call completes, whether
     * or not the response carries an error.
     */
    private void deleteRequest(final String inRequestId) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), inRequestId, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Request deleted", Toast.LENGTH_SHORT).show();
                    }
                }); request.setHttpMethod(HttpMethod.DELETE);
                request.executeAsync();
            }
        });
    }
}
