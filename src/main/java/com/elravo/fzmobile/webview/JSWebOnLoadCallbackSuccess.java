/*
 * Callback whose success and failure methods both do nothing.
 */
package com.elravo.fzmobile.webview;

public class JSWebOnLoadCallbackSuccess implements JSWebOnLoadCallback {
	@Override
	public void onLoadSuccess() {
		// do nothing
	}

	@Override
	public void onLoadFailure() {
		// do nothing
	}
}
