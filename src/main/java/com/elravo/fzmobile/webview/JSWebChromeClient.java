/*
 * Chrome client that logs page console output and raises the app cache quota on Android releases
 * before KitKat.
 */
package com.elravo.fzmobile.webview;

import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

class JSWebChromeClient extends WebChromeClient {
	private final Logger logger = Logger.getLogger("JSWebChromeClient");
	
	/**
	 * The view is only checked for null and is not stored.
	 */
	public JSWebChromeClient(JSWebView webView) {
		if (webView == null) throw new NullPointerException("webView must not be null");
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String msg = MessageFormat.format("{0}:{1} {2}",consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
		logger.log(Level.FINE, msg);
		return super.onConsoleMessage(consoleMessage);
	}
	
	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Before KitKat the quota becomes twice the requested space, e.g. 5 MB needed gives 10 MB;
		// later releases do not call the updater.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}
	}
	
}
