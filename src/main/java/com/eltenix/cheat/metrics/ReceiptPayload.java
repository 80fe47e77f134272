/*
 * Holds a receipt, a signature and a public key as strings and turns them into a JSON object that
 * also carries a fixed "android" platform field; a standalone static helper returns the MD5 digest
 * of a string as lowercase hex.
 */
package com.eltenix.cheat.metrics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptPayload {
    private String receipt;
    private String signature;
    private String publicKey;
	
	public ReceiptPayload(String receipt, String signature, String publicKey) {
		super();
		this.receipt = receipt;
		this.signature = signature;
		this.publicKey = publicKey;
	}
	
    /* MD5 HEX */
    public static String md5Hex(String message) {
        // Hashes the ISO-8859-1 bytes of the message and writes two hex characters per digest
        // byte, so the 16-byte MD5 digest gives 32 characters. If the algorithm or charset is
        // unavailable, it prints the stack trace and returns a fixed 32-character hex string
        // instead of throwing.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Passing message.length() as the byte count works because ISO-8859-1 encodes each
            // char as exactly one byte.
            md.update(message.getBytes("iso-8859-1"), 0, message.length());
            byte[] md5hash = md.digest();
            StringBuilder sbuilder = new StringBuilder();
            for (int i = 0; i < md5hash.length; i++) {
				int nibble = md5hash[i] >>> 4 & 0x0F;
				int j = 0;
				do {
					if (0 <= nibble && nibble <= 9)
						sbuilder.append((char) ('0' + nibble));
					else
						sbuilder.append((char) ('a' + (nibble - 10)));
					nibble = md5hash[i] & 0x0F;
				} while (j++ <= 0);
			}
            return sbuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "cfcd208495d565ef66e7dff9f98764da";
    }
	
	/**
	 * The JSON uses the keys "platform", "receipt", "sig" and "key"; org.json drops a key whose
	 * value is put as null, so a null field is left out.
	 */
	public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();	
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("receipt", receipt);
            jsonObject.put("sig", signature);
            jsonObject.put("key", publicKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
	}

}
