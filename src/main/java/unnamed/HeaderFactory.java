package unnamed;

import com.ellarel.rapidwright.design.DesignHeader;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Makes XDEF design headers.
 */
public class HeaderFactory {

	// Format name written at the start of the header
	private static final String FORMAT_NAME = "Ellarel_Design";

	private HeaderFactory() {
	}

	/**
	 * Creates a header from a part: names from the part, family, architecture and series
	 * ordinals as the three ints, no entries, CRC32 of the part name as checksum, version 6,
	 * magic 0xDEADCCCC. The same part always gives the same header.
	 * @param part The part
	 * @return The new header
	 */
	public static DesignHeader createHeader(Part part) {
		// The checksum is a CRC32 of the part name's UTF-8 bytes. Its value fits in 32 bits, held
		// in a long.
		CRC32 crc = new CRC32();
		crc.update(part.getName().getBytes(StandardCharsets.UTF_8));
		// A missing package or speed grade is written as "". The three ints are enum ordinals, so
		// reordering those enums changes the headers.
		return new DesignHeader(
				FORMAT_NAME,
				part.getName(),
				part.getDevice(),
				part.getPkg() == null ? "" : part.getPkg(),
				part.getSpeedGrade() == null ? "" : part.getSpeedGrade(),
				part.getFamily().name(),
				part.getArchitecture().name(),
				part.getFamily().ordinal(),
				part.getArchitecture().ordinal(),
				PartNameTools.getSeriesFromFamilyType(part.getFamily()).ordinal(),
				new int[0], new int[0], new int[0], new String[0],
				crc.getValue(),
				0,
				false,
				Integer.valueOf(6),
				Integer.valueOf(0xDEADCCCC));
	}
}
