package com.elravo.ic.sec;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers and step table of the secure program run by Signer.
 */
public final class SecureVm {

	/**
	 * Registers 0..5; the same array the steps use as {@link SecureContext#slots}.
	 */
	public static final Object[] registers = new Object[6];

	/**
	 * The step table is filled by the program decoder, which is not part of this source
	 * (see ChunkDecoder), so it stays empty.
	 */
	public static final List<SecureStep> steps = new ArrayList<SecureStep>();

	/**
	 * Holds only static state and is never instantiated.
	 */
	private SecureVm() {
	}
}
