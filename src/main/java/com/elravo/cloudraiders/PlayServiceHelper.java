/*
 * Wraps a GameHelper for the game's SDL activity so that static entry points can drive Google Play
 * Games sign-in, achievements, leaderboards and token fetches. Init must run first: it stores the
 * activity, builds the helper and registers a new instance of this class as its listener. Most
 * other methods check for a null helper and then do nothing or return false. The listener
 * callbacks copy the signed-in account into SDLMain settings and set flag 1074 to 1 on failure or
 * sign-out and to 2 on success. The lifecycle methods forward start, stop and activity results to
 * the helper.
 */
package com.elravo.cloudraiders;

import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.games.Games;

public class PlayServiceHelper implements GameHelper.GameHelperListener
{
    /**
     * Bit flags that are combined with OR into the client mask passed to GameHelper, so CLIENT_ALL
     * is 0x07.
     */
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_APPSTATE = 0x04;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;
    
    private static GameHelper mHelper = null;
    private static SDLActivity mActivity = null;
    /**
     * Only the games client is requested, so Init builds the helper with the mask 0x01.
     */
    protected static int mRequestedClients = CLIENT_GAMES;
    
    /**
     * Set by Init and cleared by the first OnStart call that finds a helper.
     */
    public static boolean mFirstStart = true;
    
    public static void Init(SDLActivity theActivity)
    {
        IntLog.d("GPS", "Starting google play services");
        
        mActivity = theActivity;
        mFirstStart = true;
        
        // The helper is built with the activity and the client mask before setup registers the
        // listener, so mHelper is already assigned when the callbacks use it.
        mHelper = new GameHelper(theActivity, mRequestedClients);
        mHelper.enableDebugLog(true);
        mHelper.setup(new PlayServiceHelper());
        
        IntLog.d("GPS", "Started");
    }
    
    public static void OnStart()
    {
        if(mHelper != null)
        {
            // Automatic sign-in attempts are capped at zero and connect-on-start is forced, and
            // both settings are in place before the helper's onStart is called.
            mHelper.setMaxAutoSignInAttempts(0);
            mHelper.mConnectOnStart = true;
            mHelper.onStart(mActivity);
            
            mFirstStart = false;
        }
    }
    
    public static void OnStop()
    {
        if(mHelper != null)
        {
            mHelper.onStop();
        }
    }
    
    public static boolean IsSigned()
    {
        if(mHelper != null)
        {
            return mHelper.isSignedIn();
        }
        
        return false;
    }
    
    public static void OnActivityResult(int theRequest, int theResponse, Intent theData)
    {
        if(mHelper != null)
        {
            mHelper.onActivityResult(theRequest, theResponse, theData);
        }
    }
    
    /**
     * Unlocks the achievement right away when signed in; when signed out it only writes a log
     * line.
     */
    public static void GiveAchivementNow(String theAchivement)
    {
        if(mHelper != null)
        {
            if(mHelper.isSignedIn())
            {
                IntLog.d("GPS", "Giving achivement now: " + theAchivement);
                Games.Achievements.unlock(mHelper.getApiClient(), theAchivement);
            } else {
                IntLog.d("GPS", "Giving achivement in future: " + theAchivement);
            }
        }
    }    
    
    /**
     * Same unlock as GiveAchivementNow, but it writes no log line when signed out.
     */
    public static void GiveAchivement(String theAchivement)
    {
        if(mHelper != null)
        {
            if(mHelper.isSignedIn())
            {
                IntLog.d("GPS", "Giving achivement: " + theAchivement);
                Games.Achievements.unlock(mHelper.getApiClient(), theAchivement);
            }
        }
    }
    
    public static void ShowLeaderboards()
    {
        // The request code comes back with the result to the activity's onActivityResult.
        mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), 10900);
    }
    
    public static void ShowAchievements()
    {
        mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), 10901);
    }
    
    /**
     * Toggles the sign-in state. When signed in it signs out and sets flag 1074 to 1, the same
     * value used by SignOut and onSignInFailed. Otherwise it starts the interactive sign-in.
     */
    public static void SignInOut()
    {
        if(mHelper != null)
        {
            if(mHelper.isSignedIn())
            {
                mHelper.signOut();
                SDLMain.mcSetFlags(1074, 1);
            } else {
                mHelper.beginUserInitiatedSignIn();
            }
        }
    }
    
    public static void SignIn()
    {
        if(mHelper != null)
        {
            if(!mHelper.isSignedIn())
            {
                mHelper.beginUserInitiatedSignIn();
            }
        }
    }
    
    public static void SignOut()
    {
        if(mHelper != null)
        {
            if(mHelper.isSignedIn())
            {
                mHelper.signOut();
                SDLMain.mcSetFlags(1074, 1);
            }
        }
    }
    
    /**
     * The score is submitted only while signed in; otherwise the call drops it.
     */
    public static void PostToLB(int theScore)
    {
        if(mHelper != null)
        {
            if(mHelper.isSignedIn())
            {
                Games.Leaderboards.submitScore(mHelper.getApiClient(), "YOUR_LEADERBOARD_ID", theScore);
            }
        }
    }

    @Override
    public void onSignInFailed()
    {
        IntLog.d("GPS", "Sign in failed");
        // Both stored identity settings are blanked, so account data from an earlier session is
        // not kept after a failed sign-in.
        SDLMain.SetSetting_String("gpgsid", "", "");
        SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", "");
        SDLMain.mcSetFlags(1074, 1);
    }

    @Override
    public void onSignInSucceeded()
    {
        // The setting writes and the flag update run on the UI thread, posted through the activity
        // singleton.
        SDLActivity.mSingleton.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                IntLog.d("GPS", "Sign in success");
                IntLog.d("GPS", "Playing with ID: " + Games.getCurrentAccountName(mHelper.getApiClient()));
                IntLog.d("GPS", "Playing with Name: " + Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName());
                
                SDLMain.SetSetting_String("gpgsid", "", Games.getCurrentAccountName(mHelper.getApiClient()));
                
                String aName;
                try
                {
                    // Keeps the text before the first '@' in the player id: "abc@host" gives
                    // "abc", and an id with no '@' is kept whole. If the split throws, the unsplit
                    // id is stored instead.
                    aName = Games.Players.getCurrentPlayerId(mHelper.getApiClient()).split("\\@")[0];
                } catch(Exception e) {
                    aName = Games.Players.getCurrentPlayerId(mHelper.getApiClient());
                }
                
                SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", aName);
                
                SDLMain.mcSetFlags(1074, 2);
            }
        });
    }
    
    /**
     * Fetches an auth token for the Google id held by native code on a new thread, because
     * GoogleAuthUtil.getToken blocks on network I/O and must not run on the main thread.
     */
    public static void GetActiveProfileToken()
    {
        IntLog.d("GPS","Trying to get user and token");
              
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final String aUser = SDLMain.jni_GetGoogleID();
                IntLog.d("GPS","Started thread for: " + aUser);
                
                try
                {
                    final String aToken = GoogleAuthUtil.getToken(SDLActivity.mSingleton, 
                                    aUser, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");

                    // Only a successful fetch updates gauth_token. On any exception the previous
                    // value stays, and the error is only logged.
                    SDLMain.SetSetting_String("gauth_token", "", aToken);
                    IntLog.d("GPS","Trying to play with: " + aUser);
                    
                } catch(Exception ex) {
                    IntLog.d("GPS","Can't get user - some exception: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    
}
