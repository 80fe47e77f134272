/*
 * Writes "v2:" plus slot 3's text into slot 0, overwriting it.
 */
package com.elravo.ic.sec;

public class PrefixVersionStep extends SecureStep {
	
	@Override
	public void apply() {
		SecureContext.slots[0] = "v2:" + SecureContext.slots[3].toString();
	}

	@Override
	protected Integer priority() {
		return 77;
	}
	
}
