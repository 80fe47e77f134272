package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Callbacks for JS WebView
 */

public interface JSWebViewListener {
	/**
	 * Page starts to load.
	 * 
	 * @param view
	 *            WebView instance.
	 * @param url
	 *            URI that starts loading.
	 * @param favicon
	 *            Page icon.
	 */
	void onPageStarted(JSWebView view, String url, Bitmap favicon);

	/**
	 * Page is loaded.
	 * 
	 * @param view
	 *            WebView instance.
	 * @param url
	 *            Loaded URI.
	 */

	void onPageFinished(JSWebView view, String url);

	/**
	 * Error occurred while loading.
	 * 
	 * @param view
	 *            WebView instance.
	 * @param url
	 *            URI of an erroneous page.
	 * @param errorCode
	 *            Error code.
	 * 
	 */
	void onErrorOccured(JSWebView view, String url, int errorCode);

	/**
	 * Handles pressing back button.
	 * 
	 * @return True, if the event is handled by this listener, and false, if it
	 *         requires the default reaction.
	 */
	boolean onBackPressed();
}
