/*
 * Hashes a list of values for a field, and reads or writes named stored values. It does this by
 * loading arguments into the shared static SecureVm.registers array and running an encoded step
 * program over them. Each public method fills register slots 3 to 5, and also slot 0 for the key.
 * It then calls runProgram with its own Base64 program constant and reads the result back from
 * slot 0. The registers are static and each public method overwrites them, so slot 0 holds
 * whatever the most recently run program left there.
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;

import com.elravo.ic.sec.SecureVm;
import com.elravo.ic.sec.StepResolver;
import com.elravo.ic.sec.ChunkDecoder;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public final class Signer {
	static final String encodedBlobA = "MTwsASIiL0o5JTA6VjgVSgITAwg=";
	static final String encodedBlobB = "Iio+";
	static final String encodedBlobC = "MTws";
	static final String encodedBlobD = "IB0UXhMO";
	static final String encodedBlobE = "MCcsHzczIyI=";
	static final String encodedBlobF = "BwoLTxINGQ==";
	public static final String encodedBlobG = "JwgZAC8UGwo5DHIaBDQiADgmJX5TNg1/KxAVAxsyAQs6A2IjITQaFhEqCXgrLnR/KxATKCxHMHsNY2UOKgQsGGA1JlRFN218IgUmDx9DZQwJPF4xLjkKBjkdBkEydQpOI3gcMD9HY3EUGgQzMgoAPRcmKFFZClhaBAYGcxdBARI9I1kNKydiPWR4LloMeQxnLxBoFGMgETEBCkkmMDUvKREpI1AMMRZwARkkCBMKHg0cPmQCMwAdGgg3C3YFCGRvHhJjAh9CYC0UGmRjFTY7Xj4ldUBddnBHHXUeCDw7ZhsAEkMeKRh4JQMYAHQ4DmoMCTY3LW5FAQI/ZwAjczIwEyk5GGFfKlhPOhYdEy1YGTg2GmNkLgZ4SWEUDm8TDQtTIRUpHxs9ax8ZZ2Q1bXw5XgMpJE8NMXlMGhY6EW4FA2MBEX0WFwkqCDsCeAg7d3ENIhggN2lEMCkgO3RgBWZiHXskKlYfFmdoDxEYATtYHQ0ufQM3Khw5Nyp/Y3ZZDFZOGXIpLHVcPi45L34WBxIMMjcqCXg6InQJISRoECgUZxlTGmFgHGV6PWl6eAA7LF8EOQI7PBUCY3oPGkY6MngvBTwjFlg6BktoMDImLQk9MBo/DwExFhksBBckGkAQBGlqBQloChYVHQ8TJFQudCZ5JmAIAUgnLURTEgp7Nw4cFicUenAyCSoPAmEFBmMHFG8PJjZ/LhVGBnAwLgIccRoxQCV+dXglJVBkPCkUIzU4HDlXeEUVERAKMwgufk8oMVh1XRcaJjsQBgRJEUYmKDAQFwMkO14aCnZfLDIKFzdFOT4sBgY6Ayd9FGUvFA8yBFBxLC83JBZCBH8MKQsVBQEaNAQVCmgANnteBRQjHSMLEy0aOkAgM2t+Bmh+HA8bLk1RDS1mEhYaIH9BJngNNREIMmU6CwgYEEtcAmokATEWHAMpI3RlCjAGAjUKFAAhbg1YXG4ZCz0LAzg+PkQeBAAkADwlGHsjN2t/KRAbBz0iFiwvDEAGJQEhCDcuFnZFEn9HJA4zBGwCPXg7BgUGHx97E2QodG8eBE9RIjISFmwxHnpXAlUONRQCXjh+IVIPJQ0LJQM4JhEmB3lOKmlkKAMqNDohA1IaDGkED3UiDxFDYyYrMAM4CWcvRSYHeE8lJWxQEnEyED4hIiFMPgIFMyR+JT0/AA8TIkhNCxcJDiIQGQMwGQsZIDU+A2AcAFdSI0lqHxU/dTADEDwbP3gWIQINMGI6DQoaagh7UnZiLjQCZSsRGloFKBAwRioCA2AoAGdpGBAxdRQRPiBKOgsFEgVmKBgOI1AHBHd2KxM9PR0bCAstG1kDMyYiHwUINWpcD3d2KBY2ASoaOhgXCVU5cCATPBErOkAwF1BNXHcZDWkiIQA1fVZiNQIDHWIKPk0FCm9bJS1mFDkXAgALI0Y2FCFxWicLC1QcMwVlKRcfKytFOAcvBkszFBcfOwocB3sNB09TUyMhBBI0ZwNNI0c9KTwcBAkcCg4ycG1TBQoWCDwbHyoff1wXFDsIRigdIHFZOHRnJ3YCMgs9Zj8XK3ciEXwKGQEZYw0FO1oMJQllAAkhaxpNGXE4M2YBByZ8NHEZCAttEjcDHSkcKjABPmsHHD8HJmMBOwAmAA1kUw06DQ0DJw4VKWEhHBs4RjoLew07IHoSHhgbDWxGYAwqIHkRNQkIRT0/AVMhKGR3Ky4XBBUBHD0pEXgEbRAFJD0iAFAyMGROIm43NT4pEAQAIgEAHmEzIRcXAU4eKG92QXZpFzsiIgIVGGoMEGMqQzQ/flQrD3pxOQ0ULywHeSU0MXUTMR0iEgcKGBJcAw9VEyklP2NcMzEIEF8YcQsgKTYeGRJSKWQPIg8VfRwpJCU9C2kGHzc7QwosJhZBFEQSEDA1IBwceSorPHsZIRY4OjUMBwErN3FFOxInByw3FwseMUMzEwMfKzQJf1ECOQptPxAFMR8FYikqJXEbMTtxRzIZJFM6FA1kLhk1IWg/O3ktMlweAWUYAh0kOAwteGsNECo3DTIWJSEBJEs9dgoQImMXfnc7CWxlJCcXCSMdYBEwZ0U6MBoQRAIMNX0OB1xKDBIVJzkmHHgbfHAfEz4iFzh4NAogd1sFDg0TBjYfP34sHAIlLAUNFWAufRIwdgxNJBUACRkQfS45PXpp";
	/**
	 * These are the program constants for getHash, setStoredValue and getStoredValue; runProgram
	 * receives them as raw bytes and Base64-decodes them itself.
	 */
	private static final String hashProgram = "XUcLBwENCg8GDgcKBwQBDgcMBAcECwsNDw0=";
	private static final String setProgram = "WEcABAQHBAYDAg0CDwAPAg0B";
	private static final String getProgram = "WEcABAQHBAYDAAIADwIOBgIK";

	// Runs the decoded program two characters at a time until it runs past its end.
	private void runProgram(byte program[]) {
		String decodedProgram = new String(Base64.decodeBase64(program));
		Integer stepIndex = null;
		int i = 0;
		try {
			// StringIndexOutOfBoundsException from substring is an IndexOutOfBoundsException, so
			// the catch below ends the loop once i + 2 passes the length; with an odd length the
			// last character never runs. An out-of-range index from steps.get ends the program the
			// same way, with no error reported.
			do {
				// Each chunk is decoded against the previous step index as text, so the first
				// chunk gets "null" from String.valueOf on the null Integer and each later chunk
				// depends on the step before it; chunks therefore only make sense run in order.
				stepIndex = StepResolver.resolve(ChunkDecoder.decode(decodedProgram.substring(i, i + 2), String.valueOf(stepIndex)));
				SecureVm.steps.get(stepIndex).execute();
				i += 2;
			} while (true);
		}catch (IndexOutOfBoundsException _ex) {return;}
	}

	public String getHash(List values, String field) {
		String hash = null;
		try {
			SecureVm.registers[3] = field;
			SecureVm.registers[4] = values;
			// Slot 5 holds a Context in the stored-value methods; clearing it keeps an earlier
			// call's Context out of this program.
			SecureVm.registers[5] = null;
			runProgram(hashProgram.getBytes());
			// String.valueOf turns a null slot 0 into the text "null"; hash stays null only when
			// an exception other than the index exception escapes runProgram or this line.
			hash = String.valueOf(SecureVm.registers[0]);
		}catch (Exception _ex) {}
		return hash;
	}
	public String getStoredValue(String key, String name, String defValue, Context context) {
		String value = null;
		try {
			SecureVm.registers[0] = key;			
			SecureVm.registers[3] = name;
			SecureVm.registers[4] = defValue;
			SecureVm.registers[5] = context;
			runProgram(getProgram.getBytes());
			// Slot 5 is cleared on both the success and failure paths so the static registers do
			// not keep the Context after the call.
			SecureVm.registers[5] = null;
			// The program leaves raw bytes in slot 0, decoded with the platform default charset; a
			// null slot gives null, while any exception, such as slot 0 not holding a byte[],
			// falls back to defValue.
			value = (SecureVm.registers[0] == null) ? null : new String((byte[])SecureVm.registers[0]);
		}catch (Exception e) {
			SecureVm.registers[5] = null;
			value = defValue;
		}
		return value;
	}
	public boolean setStoredValue(String key, String name, String value, Context context) {
		boolean stored = false;
		try {
			SecureVm.registers[0] = key;			
			SecureVm.registers[3] = name;
			SecureVm.registers[4] = value;
			SecureVm.registers[5] = context;
			runProgram(setProgram.getBytes());
			SecureVm.registers[5] = null;
			// True only means no exception escaped the program; slot 0 is not checked.
			stored = true;
		}catch (Exception e) {
			SecureVm.registers[5] = null;
			stored = false;
		}
		return stored;
	}
}
