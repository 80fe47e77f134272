/*
 * onCreate fills the static fields other classes reach through (mSingleton, manager, mNewBilling),
 * starts the helpers and starts the SDLMain thread last. The lifecycle callbacks then forward to
 * those helpers; funHelper starts null and is checked before each use. The engine asks for UI from
 * its own thread through the static methods and sendCommand, and each of these moves to the main
 * thread (runOnUiThread or commandHandler) before it builds a view. IntentString turns intents
 * into strings, which go straight to the engine once SDLMain.mainInit is set and wait in
 * delayedIntent until then.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elravo.cloudraiders.seventeenbullets.MoregamesWindow;

/**
 * The game's activity: starts the licence check, the intro video, the SDLMain game thread and the
 * services the game uses, and shows the dialogs and screens the engine asks for.
 */
public class SDLActivity extends Activity {

	/**
	 * These are the msg.what codes for sendCommand; each case in commandHandler reads its own '|'
	 * parts of the data.
	 */
	public static final int COMMAND_CONNECTION_PROBLEM = 1;
	public static final int COMMAND_CONNECTION_PROBLEM_RESTART = 2;
	public static final int COMMAND_ERROR_RESTART = 3;
	public static final int COMMAND_UPDATE_WIN = 4;
	public static final int COMMAND_SHOW_TOSPP = 5;
	public static final int COMMAND_COUPONGET_REQUEST = 6;

	/**
	 * Static callers assume an activity has been created, since this is only set in onCreate.
	 */
	public static SDLActivity mSingleton;
	public static SDLSurface mSurface;
	public static AssetManager manager;
	public static NewBilling mNewBilling;
	/** An intent that arrived before the game ran; SDLMain.run replays it once. */
	public static String delayedIntent = null;
	public static String mToSPPUrl = "";
	public static int mPresentsCount = 0;
	public static int mCityType = 0;
	public static boolean isXHighDPI = false;
	/** Set by the engine (jni_SetProcessPayments) once it can take purchases. */
	public static boolean processPayments = false;
	/** Wait in ms before MCFriendUpdater retries a failed download. */
	public static int mTimeoutFriends = 30000;

	public FBInterface mFB;
	public ItemObserver mItemObserver;
	public FunHelper funHelper = null;
	public AudioManager audio;
	public Thread mSDLThread;

	/** The screen shown by the last coupon, payment or blog request. */
	private static Dialog mRectDialog = null;

	static {
		// Loaded in the static initializer so the native methods below can be found before any of
		// them is called.
		System.loadLibrary("main");
	}

	public static native void nativeInit();
	public static native void onNativeResize(int x, int y, int format);
	public static native void onNativeKeyDown(int keycode);
	public static native void onNativeKeyUp(int keycode);
	public static native void onNativeTouch(int action, float x, float y, float p, int pid);
	public static native void onNativeAccel(float x, float y, float z);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// NewBilling.DeliverPending reads mSingleton.mItemObserver, so both are set here before
		// any purchase can be handed over.
		mSingleton = this;
		manager = getAssets();
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mNewBilling = new NewBilling(this);
		mItemObserver = new ItemObserver(this);
		InnoLicenseChecker.OnCreate();

		// A Facebook request link carries request_ids; the last one is fetched after login.
		String aRequest = getIntent().getData() == null ? null : getIntent().getData().getQueryParameter("request_ids");
		mFB = new FBInterface();
		// Only the last id of a comma list is kept: "111,222" gives lastIndexOf 3 and substring
		// "222", and with no comma lastIndexOf is -1, so the whole string is used.
		mFB.OnCreate(savedInstanceState, aRequest == null ? null : aRequest.substring(aRequest.lastIndexOf(',') + 1));
		PlayServiceHelper.Init(this);
		SwrveHelper.Init(getApplication());
		SwrveHelper.onCreate(this);
		// Set before the SDLMain thread starts, so the game can see the launch intent when it
		// runs.
		delayedIntent = IntentString(getIntent());

		new ShowVideoSplash(this);
		// Started last, once every field the game reads is in place.
		mSDLThread = new Thread(new SDLMain(), "SDLMain");
		mSDLThread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PlayServiceHelper.OnStart();
	}

	@Override
	protected void onStop() {
		PlayServiceHelper.OnStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MCAccountManager.getInst().OnResume();
		SwrveHelper.onResume(this);
		Ringer.CheckSound(this);
		if (funHelper != null)
			funHelper.OnResume();
	}

	@Override
	protected void onPause() {
		if (funHelper != null)
			funHelper.OnPause();
		SwrveHelper.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		SwrveHelper.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		if (funHelper != null)
			funHelper.OnDestroy();
		mFB.OnDestroy();
		InnoLicenseChecker.OnDestroy();
		SwrveHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFB.onActivityResult(requestCode, resultCode, data);
		PlayServiceHelper.OnActivityResult(requestCode, resultCode, data);
		if (funHelper != null)
			funHelper.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// funHelper sees keys first, and a true result means it consumed the key.
		if (funHelper != null && funHelper.OnKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still return the launch intent.
		setIntent(intent);
		SwrveHelper.onNewIntent(intent);
		String aData = IntentString(intent);
		if (intent.getData() != null)
		{
			String aRequest = intent.getData().getQueryParameter("request_ids");
			// Uses the same last-id rule as onCreate.
			mFB.SetNewRequest(aRequest == null ? null : aRequest.substring(aRequest.lastIndexOf(',') + 1));
		}
		if (aData == null)
			return;
		// Before mainInit, a newer intent overwrites one that has not been replayed yet, so only
		// the latest is kept.
		if (SDLMain.mainInit)
			SDLMain.mcNewIntent(aData);
		else
			delayedIntent = aData;
	}

	/**
	 * What the engine gets of an intent: its data URI, else the push extras ("cr_" keys) as a query
	 * string; null when it has neither.
	 */
	static String IntentString(Intent intent) {
		if (intent == null)
			return null;
		// A data URI takes priority, and the extras are then ignored.
		if (intent.getData() != null)
			return intent.getData().toString();
		StringBuilder aRes = new StringBuilder();
		Bundle anExtras = intent.getExtras();
		// Extras cr_a=1 and cr_b="x y" give "cr_a=1&cr_b=x%20y", in keySet order; keys without the
		// cr_ prefix are skipped.
		if (anExtras != null)
			for (String aKey : anExtras.keySet())
				if (aKey.startsWith("cr_"))
					aRes.append(aRes.length() == 0 ? "" : "&").append(Uri.encode(aKey)).append('=').append(Uri.encode(String.valueOf(anExtras.get(aKey))));
		// Returns null rather than "" when nothing matched.
		return aRes.length() == 0 ? null : aRes.toString();
	}

	public String getGUID() {
		// Returns "" while no GUID has been stored.
		return getSharedPreferences("MyCountry_guid", 0).getString("MC_guid", "");
	}

	/** Query string ("a=1&b=two") to a Bundle of strings. */
	public static Bundle GetBundleFromURL(String theURL) {
		Bundle aBundle = new Bundle();
		if (theURL == null)
			return aBundle;
		for (String aPair : theURL.split("&")) {
			int anEq = aPair.indexOf('=');
			// anEq > 0 skips pairs with no '=' and pairs with an empty key: "a=1&=x&b" yields only
			// a="1", and a repeated key keeps its last value.
			if (anEq > 0)
				aBundle.putString(Uri.decode(aPair.substring(0, anEq)), Uri.decode(aPair.substring(anEq + 1)));
		}
		return aBundle;
	}

	/** Relaunches the game in a fresh process. */
	public static void RestartGame() {
		// Set before the process is killed.
		SDLMain.isRestarting = true;
		Intent anIntent = new Intent(mSingleton, SDLActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending restart; newer Android versions require
		// a PendingIntent to state its mutability.
		PendingIntent aPending = PendingIntent.getActivity(mSingleton, 0, anIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) mSingleton.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 500, aPending);
		// The alarm was set first because nothing runs after killProcess; it starts the activity
		// 500 ms later in a new process.
		mSingleton.finish();
		Process.killProcess(Process.myPid());
	}

	public void sendCommand(int command, String data) {
		// Can be called from any thread; data must not be null, because the handler splits it for
		// every command.
		commandHandler.sendMessage(commandHandler.obtainMessage(command, data));
	}

	private final Handler commandHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The -1 limit keeps trailing empty parts: "T|M|" gives ["T","M",""], so an empty
			// button text still lands at index 2.
			final String[] aParts = ((String) msg.obj).split("\\|", -1);
			switch (msg.what) {
			case COMMAND_CONNECTION_PROBLEM:
				ShowDialog(getString(R.string.connection_problem_title), getString(R.string.connection_problem_text), getString(R.string.button_retry), new Runnable() {
					public void run() { SDLMain.onConnectionRetry(); }
				});
				break;
			case COMMAND_CONNECTION_PROBLEM_RESTART:
				ShowDialog(getString(R.string.connection_problem_title), getString(R.string.connection_problem_text), getString(R.string.button_restart), new Runnable() {
					public void run() { SDLMain.onConnectionRestart(); }
				});
				break;
			case COMMAND_ERROR_RESTART:
				// Here the data is "title|message|button".
				ShowDialog(aParts[0], aParts[1], aParts[2], new Runnable() {
					public void run() { SDLMain.onErrorRestart(); }
				});
				break;
			case COMMAND_UPDATE_WIN:
				// Here the data is "url|title|message|button", and the button opens the url.
				ShowDialog(aParts[1], aParts[2], aParts[3], new Runnable() {
					public void run() { SDLMain.jni_OpenURL(aParts[0]); }
				});
				break;
			case COMMAND_SHOW_TOSPP:
				// The page comes from mToSPPUrl, which has to be set before this command is sent.
				WebView aWeb = new WebView(SDLActivity.this);
				aWeb.loadUrl(mToSPPUrl);
				new AlertDialog.Builder(SDLActivity.this).setView(aWeb).setPositiveButton(android.R.string.ok, null).show();
				break;
			case COMMAND_COUPONGET_REQUEST:
				// On the main thread, runOnUiThread inside textInputRequest runs at once.
				textInputRequest("");
				break;
			}
		}
	};

	/** A dialog the player must answer; its one button runs theAction. */
	private void ShowDialog(String theTitle, String theMessage, String theButton, final Runnable theAction) {
		// It cannot be cancelled, so back does not close it; only the button does, and that runs
		// theAction.
		new AlertDialog.Builder(this).setTitle(theTitle).setMessage(theMessage).setCancelable(false)
				.setPositiveButton(theButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { theAction.run(); }
				}).show();
	}

	/** Asks the player for a text; it goes to the engine as mcOnTextInput. */
	public void textInputRequest(final String initialText) {
		// Posted to the UI thread so the engine can call this from its own thread.
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText anEdit = new EditText(SDLActivity.this);
				anEdit.setText(initialText);
				anEdit.setSingleLine();
				new AlertDialog.Builder(SDLActivity.this).setView(anEdit).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { SDLMain.mcOnTextInput(anEdit.getText().toString()); }
						}).show();
			}
		});
	}

	/** Posts to the Facebook feed, and when asked also tweets the text and link. */
	public void facebookRequest(String text, String link, String picture, int ID, int sendToTwitter) {
		Bundle aParams = new Bundle();
		aParams.putString("description", text);
		aParams.putString("link", link);
		aParams.putString("picture", picture);
		mFB.ShowFeedDialog(aParams, ID);
		// The tweet carries the same ID as the feed post.
		if (sendToTwitter != 0)
			TwitFabric.Tweet(text + " " + link, "", "", ID);
	}

	public static void rateRequest() {
		SDLMain.jni_OpenURL(SDLMain.URL_TO_CURRENT);
	}

	/** FAQ and offers live in the web overlay, once the game has loaded it. */
	public static void faqRequest() {
		showOverlay();
	}

	public static void showOffers() {
		showOverlay();
	}

	private static void showOverlay() {
		mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				// Until funHelper exists, FAQ and offer requests do nothing.
				if (mSingleton.funHelper != null)
					mSingleton.funHelper.ShowFunzay();
			}
		});
	}

	public static void moreGamesRequest() {
		mSingleton.runOnUiThread(new Runnable() {
			public void run() { new MoregamesWindow(); }
		});
	}

	public static void moreGamesRequestKorean() {
		moreGamesRequest();
	}

	/** The page at url in a web view at the rect. */
	public static void blogRequest(final int x, final int y, final int w, final int h, int blogNum, final String url) {
		mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				WebView aWeb = new WebView(mSingleton);
				aWeb.loadUrl(url);
				ShowAtRect(aWeb, x, y, w, h);
			}
		});
	}

	public static void couponGetRequest(int tab, int x, int y, int w, int h, int tabToOpen) {
		// The active tab becomes tabToOpen, not tab.
		SDLMain.mActiveTab = tabToOpen;
		TextAtRect(x, y, w, h);
	}

	public static void couponSetRequest(int x, int y, int w, int h) {
		TextAtRect(x, y, w, h);
	}

	public static void paymentSetRequest(int tab, int x, int y, int w, int h) {
		SDLMain.mActiveTab = tab;
		TextAtRect(x, y, w, h);
	}

	/** A text box at the rect; the text typed goes to the engine as mcOnTextInput on Done. */
	private static void TextAtRect(final int x, final int y, final int w, final int h) {
		mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				EditText anEdit = new EditText(mSingleton);
				anEdit.setSingleLine();
				// NO_EXTRACT_UI stops the keyboard from switching to full-screen text entry, so
				// the box at the rect stays the one being edited, and ACTION_DONE turns Enter into
				// a Done key.
				anEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
				anEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						SDLMain.mcOnTextInput(v.getText().toString());
						// mRectDialog here is the window ShowAtRect made for this box, unless a
						// later request has replaced it.
						mRectDialog.dismiss();
						// Returning true consumes the action, so the keyboard does not handle it
						// as well.
						return true;
					}
				});
				ShowAtRect(anEdit, x, y, w, h);
			}
		});
	}

	/** Shows theView in a window at the rect, in place of the previous one; back closes it. */
	private static void ShowAtRect(View theView, int x, int y, int w, int h) {
		// Only one rect window is shown at a time.
		if (mRectDialog != null)
			mRectDialog.dismiss();
		mRectDialog = new Dialog(mSingleton, android.R.style.Theme_Translucent_NoTitleBar);
		mRectDialog.setContentView(theView);
		WindowManager.LayoutParams aParams = mRectDialog.getWindow().getAttributes();
		// With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner; the
		// default centre gravity would measure them from the centre.
		aParams.gravity = Gravity.TOP | Gravity.LEFT;
		aParams.x = x;
		aParams.y = y;
		aParams.width = w;
		aParams.height = h;
		mRectDialog.getWindow().setAttributes(aParams);
		mRectDialog.show();
	}
}
