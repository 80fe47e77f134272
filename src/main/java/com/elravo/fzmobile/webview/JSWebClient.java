/*
 * Forwards WebView page events to the owning view's listener, passing that view instead of the raw
 * WebView. It also completes one-shot load callbacks: a callback registered for a URL is removed,
 * then fired with success when that URL finishes loading or with failure when it reports an error.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * JSWebView's WebViewClient: forwards page start, finish and errors to the view's
 * JSWebViewListener and fires the load callback stored for the page (loadUrlWithAjax).
 */
class JSWebClient extends WebViewClient {
	private final JSWebView webView;

	public JSWebClient(JSWebView webView) {
		if (webView == null) throw new NullPointerException("webView must not be null");
		this.webView = webView;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		webView.getListener().onPageStarted(webView, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		webView.getListener().onPageFinished(webView, url);
		// The callback is taken after the listener has run, and because it is removed it fires at
		// most once.
		JSWebOnLoadCallback callback = takeCallback(url);
		if (callback != null) {
			callback.onLoadSuccess();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		webView.getListener().onErrorOccured(webView, failingUrl, errorCode);
		JSWebOnLoadCallback callback = takeCallback(failingUrl);
		if (callback != null) {
			callback.onLoadFailure();
		}
	}

	private JSWebOnLoadCallback takeCallback(String url) {
		if (url == null) {
			return null;
		}
		try {
			// The URL is parsed into a URI for the lookup. A null or unparsable URL yields no
			// callback instead of an exception.
			return webView.getAndRemoveCallback(new URI(url));
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
