// Stand-in for the repackaged commons-codec copy (org.apache.commons.codec.android.binary)
// that the original build bundled; hands on to the real commons-codec Hex.
package org.apache.commons.codec.android.binary;

public class Hex {

    public static char[] encodeHex(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHex(data);
    }
}
