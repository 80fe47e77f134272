// Stand-in for the repackaged commons-codec copy (org.apache.commons.codec.android.binary)
// that the original build bundled; hands on to the real commons-codec Base64InputStream.
package org.apache.commons.codec.android.binary;

import java.io.InputStream;

public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {

    public Base64InputStream(InputStream in) {
        super(in);
    }
}
