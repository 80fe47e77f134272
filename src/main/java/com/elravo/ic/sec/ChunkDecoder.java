package com.elravo.ic.sec;

/**
 * Decodes one chunk of an encoded step program. The decoder is not part of this source and is
 * not written here (owner's rule), so every call fails with an ordinary exception; Signer's own
 * catch blocks then give their fallback results.
 */
public final class ChunkDecoder {

	private ChunkDecoder() {
	}

	/**
	 * Always throws UnsupportedOperationException, whatever the input; callers must catch it.
	 */
	public static String decode(String chunk, String previous) {
		throw new UnsupportedOperationException("Step program decoding is not available");
	}
}
