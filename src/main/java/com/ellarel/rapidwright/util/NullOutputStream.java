package com.ellarel.rapidwright.util;

import java.io.OutputStream;
import java.util.Objects;

/**
 * An output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Writes nothing, but still rejects a null array or a bad range, just as a real stream
        // would.
        Objects.checkFromIndexSize(off, len, b.length);
    }
}
