package com.elravo.fzmobile.exceptions;

/**
 * Something the overlay needs (e.g. the FzUDID) is not ready yet.
 */
public class FzNotReadyException extends Exception {
	/**
	 * Fixed so that serialized instances keep matching the class.
	 */
	private static final long serialVersionUID = -3514297641270563108L;

	public FzNotReadyException(String message) {
		super(message);
	}
}
