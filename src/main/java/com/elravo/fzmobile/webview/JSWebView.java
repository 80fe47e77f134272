/*
 * A WebView that configures itself in init and loads pages through an HTML template.
 * loadUrlWithAjax fills the template with the target URL and host, records the URL, and loads the
 * result with the host as base URL. The view registers itself as browserObject, so page script can
 * call onAjaxSuccess or onAjaxError. A success for a recorded URL replaces the page with the
 * returned HTML. Optional load callbacks are keyed by host plus path and handed out once by
 * getAndRemoveCallback. The view also sets cookies, scales content through CSS zoom, passes the
 * back key to a listener, and reports invalidation and visibility changes to a state listener.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elravo.fzmobile.Templates;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link WebView} subclass. It has own {@link WebViewClient}
 */
public class JSWebView extends WebView {
	
	private final Logger logger = Logger.getLogger("JSWebView");
	/**
	 * Shared no-op listener. listener starts as this instance, and setListener's assertion
	 * compares against it.
	 */
	private static JSWebViewListener defaultListener = new JSWebViewEmptyListener();

	private volatile JSWebClient jsWebClient;
	private volatile JSWebChromeClient jsWebChromeClient;
	/**
	 * Posts work to the main looper; init creates it only outside edit mode.
	 */
	private Handler handler;

	private JSWebViewListener listener = defaultListener;
	private JSWebViewStateListener stateListener;
	private Map<String, JSWebOnLoadCallback> callbacks = new HashMap<String, JSWebOnLoadCallback>();
	/**
	 * Full URI strings requested through loadUrlWithAjax. onAjaxSuccess reads this set from the
	 * JavaScript bridge thread while loads add to it, hence the synchronized wrapper.
	 */
	private final Set<String> ajaxUrls = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Scale factor from the last setInitialScale call, e.g. 150 percent stores 1.5; it is 1.0
	 * until then, and setScaleJs divides by it.
	 */
	private volatile float currentScale  = 1.0f;

	/**
	 * An overloaded constructor.
	 * 
	 * @param context
	 */
	public JSWebView(Context context) {
		super(context);
		init();
	}

	/**
	 * An overloaded constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public JSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * An overloaded constructor.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setCookie(String url, String name, String value) {
		setCookie(url, name, value, null);
	}
	
	public void setCookie(String url, String name, String value, Integer expiresSeconds) {
		if (url == null) throw new NullPointerException("url must not be null");
		if (name == null) throw new NullPointerException("name must not be null");
		if (value == null) throw new NullPointerException("value must not be null");

		// With name a, value b and expiresSeconds 60 this gives "a=b; Expires=" followed by now
		// plus 60 s in GMT; with null expiresSeconds it gives "a=b; ".
		String setCookieText = MessageFormat.format(
				"{0}={1}; {2}",
				name, value,
				expiresSeconds != null ? getCookieExpiresString(expiresSeconds) : ""
				);
		setCookie(url, setCookieText);
	}

	public void setCookie(String url, String cookieHeader) {
		if (url == null) throw new NullPointerException("url must not be null");
		if (cookieHeader == null) throw new NullPointerException("cookieHeader must not be null");
		
		// The sync manager is created before the cookie is stored and synced afterwards so the
		// cookie is written out. Cookie acceptance is switched on at every call.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		try {
			cookieManager.setCookie(url, cookieHeader);
		} catch (SQLiteException e) {
			logger.log(Level.WARNING, "Known bug on HTC devices and some others. Set cookie does not work.");
		}
		cookieSyncManager.sync();
	}
	
	@Override
	public void setInitialScale(int scaleInPercent) {
		super.setInitialScale(scaleInPercent);
		currentScale = scaleInPercent / 100.0f;
	}

	/**
	 * Sets CSS-scale using JS.
	 * 
	 * @param scale
	 *            Scale to set
	 */
	public void setScaleJs(float scale) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Divides out screen density so the zoom is relative to the scale the page already has.
		// With currentScale 1.5 and density 2.0, requesting 1.0 sets zoom to 1.0 / 0.75, written
		// as 1.3333334.
		float actualCurrentScale = currentScale / dm.density;
		
		String scaleToSet = String.valueOf(scale / actualCurrentScale);
		loadUrl(MessageFormat.format("javascript:document.body.style.zoom = {0};", scaleToSet));
	}

	/**
	 * Executes a javascript code on the main thread.
	 * 
	 * @param js
	 *            Javascript code to execute
	 */
	public void executeJs(final String js) {
		// Posts even when already on the main thread, so the script always runs in a later
		// message; the code is sent as a javascript: URL.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String jsUrl = MessageFormat.format("javascript:{0}", js);
				loadUrl(jsUrl);
			}
		});
	}

	/**
	 * Loads the specified HTML data with a local file base URL.
	 * 
	 * @param dataToRoot
	 */
	public void loadDataWithRoot(String dataToRoot) {
		// The asset base URL makes relative links in the HTML resolve against the app's assets
		// folder.
		loadDataWithBaseURL("file:///android_asset/", dataToRoot, "text/html", "UTF-8", null);
	}

	public void loadUrlWithAjax(URI uri, JSWebOnLoadCallback callback) {
		String uriHash = getUriHash(uri);
		// At most one pending callback is allowed per host plus path. The assertion only fires
		// when assertions are enabled; otherwise an earlier callback is replaced.
		assert (!callbacks.containsKey(uriHash));
		callbacks.put(uriHash, callback);
		loadUrlWithAjax(uri);
	}

	public void loadUrlWithAjax(URI uri) {
		final String path = uri.toString();
		ajaxUrls.add(path);
		// getPort returns -1 when the URI has none, so port 8080 adds ":8080" and a URI without a
		// port adds nothing.
		String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
		final String host = uri.getScheme() + "://" + uri.getHost() + port;
		// Placeholders are replaced in the order PATH, URL, HOST, each on the previous result;
		// PATH and URL both receive the full URI string.
		String ajaxHtml = Templates.getAjax().replace("PATH", path);
		ajaxHtml = ajaxHtml.replace("URL", uri.toString()).replace("HOST", host);
		final String ajaxHtmlFinal = ajaxHtml;
		
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadDataWithBaseURL(host, ajaxHtmlFinal, "text/html", null, null);
			}
		});
	}

	@JavascriptInterface
	public void onAjaxSuccess(final String host, final String url, final String html) {
		// Only URLs recorded by loadUrlWithAjax are accepted; others, including null, are logged
		// and dropped.
		if (url == null || !ajaxUrls.contains(url)) {
			logger.log(Level.WARNING, "Ignoring ajax result for a url that was not requested: " + url);
			return;
		}
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logger.log(Level.FINE, url + " loaded with ajax");
				// The returned HTML is loaded with the URL itself as base, so its relative links
				// resolve against that page.
				loadDataWithBaseURL(url, html, "text/html", null, null);
			}
		});
	}

	@JavascriptInterface
	public void onAjaxError(final String host, final String url, int errorCode) {
		// Reports the failure to the view's client as a received error with an empty description.
		jsWebClient.onReceivedError(this, errorCode, "", url);
	}

	/**
	 * Returns the callback for the URI's host plus path and removes it, so each callback is
	 * returned once; returns null when none is pending.
	 */
	JSWebOnLoadCallback getAndRemoveCallback(URI uri) {
		if (uri == null) throw new NullPointerException("uri must not be null");
		
		String uriHash = getUriHash(uri);
		JSWebOnLoadCallback callback = null;
		if (callbacks.containsKey(uriHash)) {
			callback = callbacks.get(uriHash);
			callbacks.remove(uriHash);
		}
		
		return callback;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// In the layout editor nothing is set up, so the clients and the handler stay null.
		if (!isInEditMode()) {
			jsWebClient = new JSWebClient(this);
			jsWebChromeClient = new JSWebChromeClient(this);
			
			handler = new Handler(Looper.getMainLooper());
			setWebViewClient(jsWebClient);
			setWebChromeClient(jsWebChromeClient);
			setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
			setBackgroundColor(Color.TRANSPARENT);

			File cache;
			cache = getContext().getCacheDir();
			// Falls back to the external cache. When neither directory exists, app cache, file
			// access and the database path stay unset.
			if (cache == null) cache = getContext().getExternalCacheDir();
			if (cache != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
				}
				getSettings().setAppCachePath(cache.getAbsolutePath());
				
				File databases = getContext().getFilesDir();
				if (databases != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					getSettings().setDatabasePath(new File(databases.getPath(), "databases").getAbsolutePath());
				}
				getSettings().setAllowFileAccess(true);
				getSettings().setAppCacheEnabled(true);
			}
			
			getSettings().setDomStorageEnabled(true);
			getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			getSettings().setSupportZoom(false);
			getSettings().setBuiltInZoomControls(false);
			getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			}
			getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// Exposes this view to page script as browserObject; onAjaxSuccess and onAjaxError
			// carry @JavascriptInterface for that.
			addJavascriptInterface(this, "browserObject");
			setFocusOnTouchListener();
		}
	}

	private String getCookieExpiresString(Integer expires) {
		String s;
		if (expires == null) {
			s = "";
		} else {
			// The US locale keeps day and month names in English on any device, and the time is
			// rendered in GMT.
			DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			s = MessageFormat.format("Expires={0}", df.format(getDateOfSecondsFromNow(expires)));
		}
		return s;
	}
	
	private Date getDateOfSecondsFromNow(int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
	}

	public void setListener(JSWebViewListener listener) {
		// Meant to be called once. The assertion checks that the default listener is still in
		// place, and a null listener is rejected.
		assert (this.listener == defaultListener);
		
		if (listener == null) throw new NullPointerException("listener must not be null");
		this.listener = listener;
	}

	JSWebViewListener getListener() {
		return listener;
	}

	public void setStateListener(JSWebViewStateListener listener) {
		this.stateListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key press on ACTION_DOWN goes to the listener. If the listener returns true
		// the press is consumed; if it returns false, WebView's own handling runs.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (listener != null) {
					if (listener.onBackPressed()) {
						return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void setFocusOnTouchListener() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returns false so the touch still reaches the WebView's own handling after focus
				// is requested.
				return false;
			}
		});
	}

	private String getUriHash(URI uri) {
		if (uri == null) throw new NullPointerException("uri must not be null");
		// Scheme, port and query are left out: a URI with host a and path /p gives "a/p" with or
		// without ?x=1.
		return uri.getHost() + uri.getPath();
	}

	@Override
	public void invalidate() {
		// Each override calls super first, then notifies the state listener if one is set.
		super.invalidate();
		if (stateListener != null) {
			stateListener.onJSWebViewInvalidate();
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
		if (stateListener != null) {
			stateListener.onJSWebViewInvalidate(l, t, r, b);
		}
	}

	@Override
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
		if (stateListener != null) {
			stateListener.onJSWebViewInvalidate(dirty);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (stateListener != null) {
			stateListener.onJSWebViewVisibilityChanged(visibility);
		}
	}
}
