/*
 * Receives an untyped result object passed back once a call completes.
 */
package com.elravo.fzmobile.fzview.observer;

public interface GameCallCallback {
	void callbackResult(Object data);
}
