package com.elravo.ic.sec;

/**
 * Maps a decoded chunk to an index in {@link SecureVm#steps}. Like ChunkDecoder it is not part of
 * this source, so it fails with an ordinary exception.
 */
public final class StepResolver {

	private StepResolver() {
	}

	/**
	 * Always throws UnsupportedOperationException, whatever the input.
	 */
	public static Integer resolve(String decodedChunk) {
		throw new UnsupportedOperationException("Step program resolving is not available");
	}
}
