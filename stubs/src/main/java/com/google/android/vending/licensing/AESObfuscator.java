// Stand-in for Google's License Verification Library (LVL): the obfuscator of the cached licence
// answer. The refusing stand-in caches nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores all three arguments; the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
