package com.elravo.fzmobile;

/**
 * Texts the overlay shows itself: 1 login failed, 2 generic error, 3 Retry, 4 Back to game,
 * 5 share chooser title.
 */
public final class LocalizedStrings {

	private static final String[] TEXTS = {
		"Could not log in. Please try again later.",
		"Something went wrong. Please check your connection and try again.",
		"Retry",
		"Back to game",
		"Share"
	};

	private LocalizedStrings() {
	}

	/**
	 * Ids start at 1. An id of 0 or above 5 throws ArrayIndexOutOfBoundsException.
	 */
	public static String get(int id) {
		return TEXTS[id - 1];
	}
}
