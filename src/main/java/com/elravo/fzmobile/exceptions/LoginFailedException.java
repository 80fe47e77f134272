package com.elravo.fzmobile.exceptions;

/**
 * The overlay's login did not succeed.
 */
public class LoginFailedException extends Exception {
	/**
	 * Fixed so that serialized instances keep matching the class.
	 */
	private static final long serialVersionUID = 6190356470307478170L;

	public LoginFailedException(String message) {
		super(message);
	}
}
