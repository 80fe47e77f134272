package com.elravo.cloudraiders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

//==============================================================================================================================

public class MCAccountManager
{
	/**
	 * Shared instance created lazily by getInst.
	 */
	protected static MCAccountManager mInstance = null;
	public static int STATE_NONE = 0; 					//We're not getting the account ID info now
	public static int STATE_REQUESTED_KEY = 1;			//We've requested the key
	public static int STATE_STARTED_INTENT = 2;			//We have to start the intent.
	public static int STATE_INVALID_TOKEN = 3;			//Invalid token

	protected AccountManager mAccountManager = null;

	protected Account mActiveAccount = null;
	protected MCAccountListener mCurrentListener = null;
	/**
	 * Holds one of the STATE_ values; each flow that finishes puts it back to STATE_NONE.
	 */
	protected int mStateNow = STATE_NONE;
	protected String mActiveToken = "";

	//Account type for the google play
	public String ACCOUNT_TYPE = "ah";

	//==============================================================================================================================

	//Get the object instance
	public static MCAccountManager getInst()
	{
		// Lazy creation with no locking; repeated calls return the same object.
		if (mInstance == null)
			mInstance = new MCAccountManager();
		return mInstance;
	}

	//==============================================================================================================================

	//Constructor
	public MCAccountManager()
	{
		// Every instance reads the account service through the activity singleton, so it must
		// exist before the first getInst call.
		mAccountManager = AccountManager.get(SDLActivity.mSingleton);
	}

	//==============================================================================================================================

	public interface MCAccountListener
	{
		void GotGoogleID(final String aAccountName, final String aAuthToken);
	}

	//==============================================================================================================================

	//Resuming, we have to check if we've started the intent.
	public void OnResume()
	{
		if(mCurrentListener != null)
		{
			if(mStateNow == STATE_STARTED_INTENT)
			{
				//Check the auth state
			}
		}
	}

	//==============================================================================================================================

	//We have the AUTH, say to the call the game callbacks.
	public void AuthOK()
	{
		//Save the authenticated user
		SaveLoggedUser(mActiveAccount.name);

		//Now - let's call the callback
		if(mCurrentListener != null)
		{
			// Sends the fixed string "seamless" in place of a real token; an active account must
			// be set before this runs, or mActiveAccount.name throws.
			mCurrentListener.GotGoogleID(mActiveAccount.name,"seamless");
			SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser ? 1 : 0);
		}

		//Clear the state
		mCurrentListener = null;
		// Clearing the listener, account and state together lets the next request start from
		// STATE_NONE.
		mActiveAccount = null;
		mStateNow = STATE_NONE;
	}

	//==============================================================================================================================

	//Request google account ID
	public void GetAllGoogleAccountsID(final MCAccountListener theListener)
	{
		// Stored as the current listener but called directly through the final parameter, so a later
		// request replacing mCurrentListener still leaves this caller answered.
		mCurrentListener = theListener;

		try
		{
			AccountManager aAccountManager = AccountManager.get(SDLActivity.mSingleton);

			String aAccRes = "";

			Account[] aAccounts = aAccountManager.getAccountsByType("com.google");

			for (int i = 0; i < aAccounts.length; i++)
			{
				// Joins the names with commas, so accounts "a" and "b" become "a,b" once the
				// trailing comma is cropped; no accounts gives an empty string.
				aAccRes += aAccounts[i].name + ",";
			}

			if(aAccRes.length() > 0)
				aAccRes = aAccRes.substring(0,aAccRes.length()-1); //crop the last comma

			final String aAccRes2 = aAccRes;

			// The listener always runs on the UI thread in this method, both on success and on
			// failure.
			SDLActivity.mSingleton.runOnUiThread(new Runnable()
			{
				public void run(){
					theListener.GotGoogleID(aAccRes2,"seamless");
				}
			});
		}catch (Exception e)
		{
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
				public void run() {
					// Empty name and token tell the listener the lookup failed.
					theListener.GotGoogleID("","");
				}
			});
		}
	}

	//Request google account ID
	public void GetGoogleAccountID(final MCAccountListener theListener)
	{
		// A pending listener is only logged, then overwritten; its caller is never answered.
		if(mCurrentListener != null)
			IntLog.d("gauth","Listener already exists");

		mCurrentListener = theListener;

		try {
			Account[] aAccounts = mAccountManager.getAccountsByType("com.google");

			// The count is saved before any early return, so it is stored even when the saved
			// account is reused.
			LocalSettings.SetSetting("account_count",aAccounts.length);

			//Do we have a saved account ID?
			String aSavedAccount = GetLoggedUser();
			// An empty saved user means nobody is logged in, so the saved-account shortcut is
			// skipped.
			if(aSavedAccount.equalsIgnoreCase("") == false)
			{
				Account aStillExists = null;

				//Iterate the accounts and see if our account ID exists.
				for(int i=0;i<aAccounts.length;i++)
				{
					// Names match without regard to case; if several match, the last one wins.
					if(aAccounts[i].name.equalsIgnoreCase(aSavedAccount))
						aStillExists = aAccounts[i];
				}
				//If still exists - just use the saved account
				if(aStillExists != null)
				{
					mActiveAccount = aStillExists;
					AuthOK();
					// Returning here skips the account-count flag and any dialog.
					return;
				}
			}

			//Mark that the key is requested
			mStateNow = STATE_REQUESTED_KEY;

			//Pass the account count to the game
			SDLMain.mcSetFlags(952, aAccounts.length);

			//Do we have several accounts - show an user dialog, otherwise - use the only present
			if(aAccounts.length == 0)
			{
				// With no accounts a notice is shown and the listener gets empty strings, as on any
				// failure; the state goes back to STATE_NONE.
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SDLActivity.mSingleton);
				alertBuilder.setMessage("You don't have a Google Play account. Please create one to start playing My Country Online with your friends!");
				alertBuilder.setNeutralButton("OK", null);
				alertBuilder.create().show();
				if(mCurrentListener != null)
				{
					mCurrentListener.GotGoogleID("","");
					mCurrentListener = null;
				}
				mStateNow = STATE_NONE;
			}
			else
			{
				if(aAccounts.length == 1)
				{
					//Store the account
					mActiveAccount = aAccounts[0];
					//Call the auth ok
					AuthOK();
				}
				else
				{
					IntLog.d("gauth","Select profile dialog");
					// With two or more accounts the choice is left to the dialog, which finishes
					// the flow through AuthOK or onBackPressed.
					SelectProfileDialog aDialog = new SelectProfileDialog(SDLActivity.mSingleton,aAccounts);
					aDialog.show();
				}
			}
		} catch (Exception ex) {
			// Any failure while reading accounts or showing UI ends here and reports empty
			// strings, unlike GetAllGoogleAccountsID this is not posted to the UI thread.
			IntLog.d("gauth","Can't retreive google account id: " + ex.toString() + " message: " + ex.getMessage());

			//Send a null account to say that we have an troubles
			if(mCurrentListener != null)
				mCurrentListener.GotGoogleID("","");
		}
	}

	//==============================================================================================================================

	public class SelectProfileDialog extends Dialog
	{
		private ScrollView mScroll;

		public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		private LinearLayout mContent;

		private Account[] mAccounts;

		@Override
		public void onBackPressed()
		{
			dismiss();
			// Backing out reports empty strings so the caller is not left waiting, then clears the
			// shared state.
			if(mCurrentListener != null)
			{
				mCurrentListener.GotGoogleID("","");
				mCurrentListener = null;
			}

			mActiveAccount = null;
			mStateNow = STATE_NONE;

			IntLog.d("gauth","Dialog dismissed");
		}

		@Override
		public void cancel()
		{
			// Tapping outside the dialog cancels it; that is answered as backing out is.
			onBackPressed();
		}

		public SelectProfileDialog(Context context,Account[] theAccounts) {
			super(context);

			mAccounts = theAccounts;
		}

		protected void onCreate(Bundle savedInstanceState)
		{
			mContent = new LinearLayout(getContext());
			mContent.setOrientation(LinearLayout.VERTICAL);
			mContent.setPadding(0,0,0,0);
			setTitle("Select your active profile:");

			int aHeight = 0;

			RadioGroup aGroup = new RadioGroup(getContext());
			for(int i=0;i<mAccounts.length;i++)
			{
				Account aAccount = mAccounts[i];

				RadioButton aButton = new RadioButton(getContext());
				// Each button keeps its account as a tag, though the click handler picks by child
				// index instead.
				aButton.setTag(aAccount);
				aButton.setText(aAccount.name);
				aGroup.addView(aButton);

				aHeight += 90;
			}

			mContent.addView(aGroup);

			//Button for OK
			Button aButtonOK = new Button(getContext());
			aButtonOK.setText("Select profile");
			aButtonOK.setTextSize(15);
			final SelectProfileDialog dialog = this;
			aButtonOK.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					//Getting the checked node
					int rbid = aGroup.getCheckedRadioButtonId();

					IntLog.d("gauth","Selected id: " + rbid);
					// -1 means no button is checked; the dialog stays open so the user can choose.
					if(rbid == (-1))
					{
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SelectProfileDialog.this.getContext());
						alertBuilder.setMessage("Select at least one profile");
						alertBuilder.setNeutralButton("OK", null);
						alertBuilder.create().show();
					}
					else
					{
						View rb = aGroup.findViewById(rbid);
						// The child index equals the array index because buttons were added in
						// array order and nothing else is added to the group.
						int idx = aGroup.indexOfChild(rb);
						if(idx >= 0)
						{
							Account aAccount = mAccounts[idx];
							//Store the account
							mActiveAccount = aAccount;
							//Call the auth ok
							AuthOK();
						}

						// The dialog is dismissed even if the index lookup fails, and in that case
						// the listener is not called.
						dialog.dismiss();
					}
				}
			});
			LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			aParams.gravity = Gravity.CENTER_HORIZONTAL;
			aButtonOK.setLayoutParams(aParams);

			aHeight += 60;
			mContent.addView(aButtonOK);

			//Scrollable area
			mScroll = new ScrollView(SDLActivity.mSingleton);
			mScroll.addView(mContent);

			//Set the content view.
			setContentView(mScroll);
		}
	}

	/**
	 * Shows each account name as a text view; items and ids are not provided.
	 */
	public class MCAccountAdapter extends BaseAdapter
	{
		private Context mContext;
		private Account[] mAccounts;

		public MCAccountAdapter(Context c,Account[] theAccounts)
		{
			mContext = c;
			mAccounts = theAccounts;
		}

		@Override
		public int getCount()
		{
			return mAccounts.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View aView = convertView;

			// A recycled view is reused and only its text is replaced.
			if(aView == null)
			{
				aView = new TextView(mContext);
			}

			((TextView)aView).setText(mAccounts[position].name);
			((TextView)aView).setTextSize(20);
			return aView;
		}
	}

	//==============================================================================================================================

	//Callback after we retreive a google auth token
	private class GetAuthTokenCallback implements AccountManagerCallback
	{
		public void run(AccountManagerFuture result)
		{
			IntLog.d("gauth","Got auth token callback");
			Bundle bundle;
			try
			{
				bundle = (Bundle) result.getResult();
				// An intent in the result means the user still has to confirm or sign in.
				Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
				if (intent != null)
				{
					// The user screen is started only once; an intent on a later callback is taken
					// as the user refusing.
					if(mStateNow == STATE_REQUESTED_KEY)
					{
						mStateNow = STATE_STARTED_INTENT;
						//User interface required. Shows a confirmation/password dialogs if neccesary.
						SDLActivity.mSingleton.startActivity(intent);
						IntLog.d("gauth","Requesting user input");
					}
					else
					{
						if(mCurrentListener != null)
							mCurrentListener.GotGoogleID("","");

						mCurrentListener = null;
						mActiveAccount = null;
						mStateNow = STATE_NONE;

						IntLog.d("gauth","Failed to get user token - probably he denied");
					}
				}
				else
				{
					String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					IntLog.d("gauth","Got auth token, authentication succeeded");

					//Save the authenticated user
					SaveLoggedUser(mActiveAccount.name);

					//Now - let's call the callback
					if(mCurrentListener != null)
						mCurrentListener.GotGoogleID(mActiveAccount.name,auth_token);

					// mActiveAccount must still be set at this point; state is cleared only after
					// this call.
					SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser ? 1 : 0);

					//We got a valid token - store it.
					mActiveToken = auth_token;

					mCurrentListener = null;
					mActiveAccount = null;
					mStateNow = STATE_NONE;
				}
			}
			catch (Exception ex)
			{
				// A failed or cancelled request is reported with empty strings and resets all
				// state.
				if(mCurrentListener != null)
					mCurrentListener.GotGoogleID("","");

				mCurrentListener = null;
				mActiveAccount = null;
				mStateNow = STATE_NONE;

				IntLog.d("gauth", "Got exception: " + ex.getMessage());
			}
		}
	}

	//==============================================================================================================================

	//Invalidate the tokens on logout
	public void InvalidateToken()
	{
		//Invalidate the active token
		mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, mActiveToken);

	}

	//==============================================================================================================================

	//Log out the user
	public void LogOut()
	{
		InvalidateToken();
		// An empty user stands for logged out, so the next request asks for an account again.
		SaveLoggedUser("");
	}

	//Save the logged user ID
	public void SaveLoggedUser(String theUser)
	{
		try
		{
			SharedPreferences aPrefs = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", 0);
			SharedPreferences.Editor aEditor = aPrefs.edit();
			aEditor.putString("UserID", theUser);
			// commit writes synchronously, so the value is on disk before this returns.
			aEditor.commit();
		}
		catch (Exception ex)
		{
			//We've got an troubles saving the data?
			IntLog.d("gauth","Cannot save logged user: " + theUser);
		}
	}

	//Get the saved logged user
	public String GetLoggedUser()
	{
		String aResult = "";
		try
		{
			SharedPreferences aPrefs = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", 0);
			// Returns an empty string when nothing is stored or reading fails.
			aResult = aPrefs.getString("UserID", "");
		}
		catch (Exception ex)
		{
			//We've got an troubles reading the data?
			IntLog.d("gauth","Cannot get logged user");
		}

		return aResult;
	}

	//==============================================================================================================================
}
//==============================================================================================================================
