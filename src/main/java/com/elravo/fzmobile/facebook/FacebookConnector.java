/*
 * Declares a connect call taking a scope and an error, plus an error type marking user
 * cancellation.
 */
package com.elravo.fzmobile.facebook;

public interface FacebookConnector {
	class FzUserCanceledError extends Error {
		private static final long serialVersionUID = -9087903833509471058L;
	}
	void connect(String scope, Error error);
}
