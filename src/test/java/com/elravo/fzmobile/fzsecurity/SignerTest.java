package com.elravo.fzmobile.fzsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elravo.ic.sec.SecureVm;

import java.util.Arrays;

import org.junit.Test;

public class SignerTest {

    /** The step program cannot be decoded here, so every call ends in Signer's own fallbacks. */
    @Test
    public void signerFallsBackInsteadOfThrowing() {
        // Each call returns its fallback: null, the default passed in, or false.
        Signer signer = new Signer();
        assertNull(signer.getHash(Arrays.asList(new KeyValuePair("a", "1")), "secret"));
        assertEquals("fallback", signer.getStoredValue("udid", "key", "fallback", null));
        assertFalse(signer.setStoredValue("udid", "value", "key", null));
        // Register 5 is left empty after the failed run.
        assertNull(SecureVm.registers[5]);
    }
}
