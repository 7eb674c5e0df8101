package com.ellarel.rapidwright.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to another stream and counts them.
 */
public class CountingOutputStream extends FilterOutputStream {

    /**
     * Counts only bytes that reached the inner stream without an exception.
     */
    private long count;

    /**
     * Creates a counting stream over another.
     * @param out The stream that receives the bytes
     */
    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // The count is raised after the write, so a write that throws is not counted.
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the whole range on at once. The inherited version would call write(int) once per
        // byte.
        out.write(b, off, len);
        count += len;
    }

    /**
     * Gets the number of bytes written so far.
     * @return The byte count
     */
    public long getBytesWritten() {
        return count;
    }
}
