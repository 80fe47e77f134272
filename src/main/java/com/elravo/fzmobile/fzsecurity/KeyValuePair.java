package com.elravo.fzmobile.fzsecurity;

/**
 * A named value handed to the Signer's program (e.g. a request parameter to sign).
 */
public class KeyValuePair {
	private final String name;
	private final String value;

	/**
	 * Neither value is checked, so nulls are kept as given.
	 */
	public KeyValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
