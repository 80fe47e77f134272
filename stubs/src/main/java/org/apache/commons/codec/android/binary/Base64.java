// Stand-in for the repackaged commons-codec copy (org.apache.commons.codec.android.binary)
// that the original build bundled; hands on to the real commons-codec Base64.
package org.apache.commons.codec.android.binary;

public class Base64 {

    public static byte[] decodeBase64(byte[] base64Data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64Data);
    }

    public static byte[] decodeBase64(String base64String) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
    }

    public static byte[] encodeBase64(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(binaryData);
    }
}
