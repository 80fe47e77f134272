/*
 * Receives a string result passed back once a call completes.
 */
package com.elravo.fzmobile.fzview.observer;

public interface GICCallCallback {
	void callbackResult(String data);
}
