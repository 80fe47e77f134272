/*
 * Replaces the byte array in slot 0 with its lowercase hex string, two characters per byte.
 */
package com.elravo.ic.sec;

import org.apache.commons.codec.binary.Hex;

public class HexEncodeStep extends SecureStep {
	
	@Override
	public void apply() {		
		SecureContext.slots[0] = new String(Hex.encodeHex((byte[])SecureContext.slots[0]));
	}

	@Override
	protected Integer priority() {
		return 79;
	}
	
}
