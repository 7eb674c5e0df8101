package unnamed;

import com.ellarel.rapidwright.device.NodeKindEnum;

import java.util.Map;
import java.util.TreeMap;

/**
 * Node kinds for the XDEF writer, and the settings of its verbose net dump.
 */
public class NodeKind {
	/** The name of the one net whose chains writeXdef dumps verbosely; null for none. */
	public static String usedNetName = null;

	/** Per net name, the expected dump line per TILE/WIRE to check the verbose dump against; null for none. */
	public static Map<String, TreeMap<String, String>> referenceDump = null;

	/**
	 * Gets the kind constant of a 16-bit kind index.
	 * @param index The kind index.
	 * @return The constant of that index; PIP_WIRE for an index below the constants.
	 */
	public static NodeKindEnum fromIndex(int index) {
		// A linear search over all constants on every call.
		for (NodeKindEnum kind : NodeKindEnum.values()) {
			// Only the low 16 bits are compared, so 0x10005 matches the kind whose index is 5.
			// PIP_WIRE is skipped during the search.
			if (kind != NodeKindEnum.PIP_WIRE && kind.getIndex() == (index & 0xFFFF))
				return kind;
		}
		// Any index that no other kind has ends up here.
		return NodeKindEnum.PIP_WIRE;
	}
}
