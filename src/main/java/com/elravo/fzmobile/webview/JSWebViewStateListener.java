/*
 * JSWebView notifies this listener after each of its invalidate overloads and after setVisibility,
 * passing the same arguments.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Rect;

public interface JSWebViewStateListener {
	void onJSWebViewInvalidate(Rect dirty);
	void onJSWebViewInvalidate(int l, int t, int r, int b);
	void onJSWebViewInvalidate();
	void onJSWebViewVisibilityChanged(int visibility);
}
