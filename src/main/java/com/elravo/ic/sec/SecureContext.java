package com.elravo.ic.sec;

/**
 * The steps' view of the registers: the very array of {@link SecureVm#registers}.
 */
final class SecureContext {

	/**
	 * The same array object, not a copy, so writes through either name are seen by both.
	 */
	static final Object[] slots = SecureVm.registers;

	private SecureContext() {
	}
}
