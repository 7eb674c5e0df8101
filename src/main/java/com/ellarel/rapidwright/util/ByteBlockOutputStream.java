package com.ellarel.rapidwright.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that collects the bytes written to it in memory; close() keeps them.
 */
public class ByteBlockOutputStream extends OutputStream {

    /**
     * Writes to a {@link ByteBlockOutputStream}.
     */
    public interface BlockWriter {
        /**
         * Writes bytes to the stream.
         * @param os The stream
         * @throws Exception If writing fails
         */
        void write(ByteBlockOutputStream os) throws Exception;
    }

    /**
     * Holds every byte written. Closing this stream never clears it, because close() is not
     * overridden.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * Runs a writer on a new stream and returns what it wrote.
     * @param writer The writer
     * @return The bytes written
     * @throws Exception What the writer throws
     */
    public static ByteBlock collect(BlockWriter writer) throws Exception {
        // Each call uses a fresh stream, so nothing written by an earlier call ends up in the
        // result.
        ByteBlockOutputStream os = new ByteBlockOutputStream();
        writer.write(os);
        // The block is built from toByteArray(), which holds exactly what the writer wrote,
        // possibly zero bytes.
        return new ByteBlock(os.bytes.toByteArray());
    }

    /**
     * Appends a block of bytes.
     * @param bytes The bytes to append
     * @throws IOException Never for this stream; declared for callers
     */
    public void append(ByteBlock bytes) throws IOException {
        // Writes straight into the buffer, bypassing this stream's own write methods.
        bytes.writeTo(this.bytes);
    }

    @Override
    public void write(int b) {
        // ByteArrayOutputStream keeps only the low 8 bits of b.
        bytes.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // A bad off or len throws IndexOutOfBoundsException, and nothing is appended.
        bytes.write(b, off, len);
    }
}
