package com.ellarel.rapidwright.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An immutable block of bytes, as collected by {@link ByteBlockOutputStream}.
 */
public class ByteBlock {

    /** The number of bytes. */
    public final long length;

    private final byte[] bytes;

    /** Takes the array as is; callers must not change it afterwards. */
    ByteBlock(byte[] bytes) {
        this.bytes = bytes;
        // Fixed at construction; the block never changes size.
        this.length = bytes.length;
    }

    /**
     * Joins this block and another.
     * @param other The block that goes after this one
     * @return A new block holding this one's bytes, then other's
     */
    public ByteBlock concat(ByteBlock other) {
        // copyOf pads the tail with zeros and arraycopy then fills it. Example: 3 bytes plus 2
        // give a 5-byte block. Neither block changes.
        byte[] joined = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, joined, bytes.length, other.bytes.length);
        return new ByteBlock(joined);
    }

    /**
     * Gets a copy of the bytes.
     * @return The bytes
     */
    public byte[] toByteArray() {
        // Copied so callers cannot change the block.
        return bytes.clone();
    }

    /** Writes the bytes to a stream (used by {@link ByteBlockOutputStream#append(ByteBlock)}). */
    void writeTo(OutputStream os) throws IOException {
        // Writes the held array directly, without copying.
        os.write(bytes);
    }
}
