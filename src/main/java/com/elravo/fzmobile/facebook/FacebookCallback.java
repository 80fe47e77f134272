package com.elravo.fzmobile.facebook;

/**
 * Result of a FacebookProvider.authorize call.
 */
public interface FacebookCallback {
	void onSuccess();

	void onError();
}
