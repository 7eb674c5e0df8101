package com.ellarel.rapidwright.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An immutable block of bytes, as collected by {@link b}.
 */
public class a {

    /** The number of bytes. */
    public final long c;

    private final byte[] bytes;

    /** Takes the array as is; callers must not change it afterwards. */
    a(byte[] bytes) {
        this.bytes = bytes;
        this.c = bytes.length;
    }

    /**
     * Joins this block and another.
     * @param other The block that goes after this one
     * @return A new block holding this one's bytes, then other's
     */
    public a a(a other) {
        byte[] joined = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, joined, bytes.length, other.bytes.length);
        return new a(joined);
    }

    /**
     * Gets a copy of the bytes.
     * @return The bytes
     */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    /** Writes the bytes to a stream (used by {@link b#a(a)}). */
    void writeTo(OutputStream os) throws IOException {
        os.write(bytes);
    }
}
