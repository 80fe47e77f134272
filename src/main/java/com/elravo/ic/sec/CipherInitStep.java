/*
 * Builds a Cipher from a decoded transformation name into shared slot 2.
 */
package com.elravo.ic.sec;

import javax.crypto.Cipher;

public class CipherInitStep extends SecureStep {
	
	@Override
	public void apply() {	
		try {
			final Cipher cipher = Cipher.getInstance(StringDecoder.decode("MTwsASIiL0o5JTA6VjgVSgITAwg="));
			SecureContext.slots[2] = cipher;
		} catch (Exception ex) {
			// Any failure stores null, so slot 2 is null instead of an exception escaping.
			SecureContext.slots[2] = null;
		}
	}

	@Override
	protected Integer priority() {
		return 23;
	}
	
}
