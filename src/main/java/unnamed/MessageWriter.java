package unnamed;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Low-level writes used by {@link XdefWriter}: length-delimited protobuf messages, fixed ints and
 * varints. I/O errors are rethrown as {@link UncheckedIOException}.
 */
public class MessageWriter {

	/** Creates a writer; all its methods are static. */
	public MessageWriter() {
	}

	/** Writes the message preceded by its length as a varint. */
	public static void writeMessage(OutputStream os, Message m) {
		try {
			// The length prefix is a varint. The message bytes follow it.
			m.writeDelimitedTo(os);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the int as 4 bytes, little-endian. */
	public static void writeFixedInt(OutputStream os, int value) {
		try {
			// write(int) keeps only the low 8 bits, so no masking is needed. Example: 0x01020304
			// is written as 04 03 02 01.
			os.write(value);
			os.write(value >>> 8);
			os.write(value >>> 16);
			os.write(value >>> 24);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the int as a protobuf varint (negative values take 10 bytes). */
	public static void writeVarInt(OutputStream os, int value) {
		// The int is sign-extended to a long, so -1 takes 10 bytes, while 300 takes 2 (AC 02).
		writeVarLong(os, value);
	}

	/** Writes the long as a protobuf varint. */
	public static void writeVarLong(OutputStream os, long value) {
		try {
			// The buffer is sized to exactly this one varint.
			CodedOutputStream cos = CodedOutputStream.newInstance(os, CodedOutputStream.computeUInt64SizeNoTag(value));
			cos.writeUInt64NoTag(value);
			// Without the flush, the bytes would stay in the CodedOutputStream buffer and never
			// reach os.
			cos.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
