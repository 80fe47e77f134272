package com.elravo.ic.sec;

/**
 * One step of the secure program; it reads and writes the shared registers
 * ({@link SecureVm#registers}, also reachable as {@link SecureContext#slots}).
 */
public abstract class SecureStep {

	/**
	 * Takes no arguments and returns nothing; a step works only through the shared registers.
	 */
	public abstract void apply();

	/**
	 * Position of the step in the step table.
	 */
	protected abstract Integer priority();

	public void execute() {
		apply();
	}
}
