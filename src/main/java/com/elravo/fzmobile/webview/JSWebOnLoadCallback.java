/*
 * Outcome notice for a page loaded through JSWebView.loadUrlWithAjax with a callback.
 */
package com.elravo.fzmobile.webview;

public interface JSWebOnLoadCallback {
	void onLoadSuccess();
	void onLoadFailure();
}
