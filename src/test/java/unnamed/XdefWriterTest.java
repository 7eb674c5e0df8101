/*
 * Tests the exchange-format writer by building a small placed and routed design, writing it to
 * bytes, and parsing those bytes back section by section with the protobuf message classes. The
 * device comes from files written into a temporary folder once, before all tests. Small helpers
 * find text, read little-endian ints and read delimited string entries, so each test can check
 * offsets, magic words and record order. The chain tests set NodeKind.usedNetName and capture
 * standard output to compare the verbose dump, one line per node. The last test checks the packed
 * node words bit by bit.
 */
package unnamed;

import com.ellarel.rapidwright.design.AltPinMapping;
import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.ElementSite;
import com.ellarel.rapidwright.design.InstTerm;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.TileWire;
import com.ellarel.rapidwright.design.TypedTile;
import com.ellarel.rapidwright.design.V5PinEntry;
import com.ellarel.rapidwright.design.V6PinEntry;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.NodeKindEnum;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.examples.XdefExample;
import com.ellarel.rapidwright.tests.CodePerfTracker;
import com.ellarel.rapidwright.util.ParallelismTools;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInDevices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class XdefWriterTest {
	/**
	 * Shared by every test; set once in makeDevices.
	 */
	private static Device device;

	@BeforeAll
	static void makeDevices() throws IOException {
		String folder = Files.createTempDirectory("xdef").toString();
		StandInDevices.writeAll(folder);
		// Points device lookup at the temporary folder; the references are released first so
		// getDevice reads the files just written.
		System.setProperty("RAPIDWRIGHT_PATH", folder);
		Device.releaseDeviceReferences();
		device = Device.getDevice(Device.PYNQ_Z1);
	}

	@AfterAll
	static void clearFolder() {
		System.clearProperty("RAPIDWRIGHT_PATH");
		Device.releaseDeviceReferences();
		// Cleared so no later code keeps the verbose dump switched on.
		NodeKind.usedNetName = null;
		// Restores parallel mode even if the sequential test failed before switching it back.
		ParallelismTools.setParallel(true);
	}

	static Design exampleDesign() {
		return XdefExample.buildDesign(device);
	}

	static byte[] write(Design design) {
		return XdefWriter.writeXdef(design, new CodePerfTracker("test")).toByteArray();
	}

	static int readFixedInt(ByteArrayInputStream in) {
		// Little-endian: the bytes DD DD AD DE give 0xDEADDDDD. At end of stream a read returns
		// -1, which sets every bit of the result.
		return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
	}

	static int indexOf(byte[] data, String text, int from, int to) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		// The end index is exclusive: a match must lie wholly inside [from, to). The first match
		// is returned, or -1.
		for (int i = from; i + t.length <= to; i++) {
			if (Arrays.equals(data, i, i + t.length, t, 0, t.length))
				return i;
		}
		return -1;
	}

	static Map<Integer, String> readEntries(ByteArrayInputStream in, int count) throws IOException {
		Map<Integer, String> entries = new HashMap<>();
		for (int i = 0; i < count; i++) {
			// Each entry is length-prefixed. Entries are keyed by their own index, so a repeated
			// index keeps only the last string.
			CacheMessages.CacheStringEntry e = CacheMessages.CacheStringEntry.parseDelimitedFrom(in);
			entries.put(e.getIndex(), e.getString().toStringUtf8());
		}
		return entries;
	}

	@Test
	void writesPlacedAndRoutedDesign() throws IOException {
		Design design = exampleDesign();
		// The later lists name instances of their own, indexed after the placed cells
		Tile tile = device.getTile("INT_L_X1Y1");
		// Each of these entries names an instance of its own, so the instance-name cache below
		// gains wired, named, termed, v5 and v6.
		design.getTileWires().add(new TileWire(tile, "IMUX0", true, false, false, "wired", "I0", "LUT2"));
		design.getInstanceNames().add("named");
		design.getInstTerms().add(new InstTerm("I1", "termed", "LUT2", true));
		design.getV5PinEntries().add(new V5PinEntry("I2", "v5", "LUT3", false));
		design.getV6PinEntries().add(new V6PinEntry("v6", "LUT4", "I3"));
		design.getTileElements().put(new TypedTile(tile, 1), new ArrayList<>(List.of(
				new ElementSite(device.getSite("SLICE_X0Y1"), device.getSite("SLICE_X0Y1").getBEL("AFF")))));
		// A locked cell with no BEL, beside the sink's cell
		design.createCell("nobel", "LUT2", design.getNetlistInstMap().get("ff").getSiteInst(), null).setLocked(true);
		byte[] xdef = write(design);
		assertEquals(0, indexOf(xdef, "Ellarel_Design_Exchange_Format", 0, 30));
		// The design info message (18 bytes: two fixed64 fields) carries the two offsets
		int info = -1;
		// Looks for a length byte of 18, then tag 0x09 (field 1, fixed64), then tag 0x11 at i+10
		// (field 2, after 1 tag byte and 8 value bytes). The bound i+19 keeps the whole message
		// inside the array.
		for (int i = 0; i + 19 <= xdef.length && info < 0; i++) {
			if (xdef[i] == 18 && xdef[i + 1] == 0x09 && xdef[i + 10] == 0x11)
				info = i;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(xdef, info, xdef.length - info);
		XdefMessages.XdefDesignInfo offsets = XdefMessages.XdefDesignInfo.parseDelimitedFrom(in);
		// The target offset is the end of the file; the source offset, read below, is where the
		// cache starts.
		assertEquals(xdef.length, offsets.getTargetId());
		// Read only to move the stream past it.
		XdefMessages.XdefNetlistRef.parseDelimitedFrom(in);
		PlacementMessages.PlacementHeader placement = PlacementMessages.PlacementHeader.parseDelimitedFrom(in);
		assertEquals(0xDEAD0000, placement.getMagic());
		assertEquals(2, PlacementMessages.SiteCountMessage.parseDelimitedFrom(in).getSiteCount());

		// Placement and routing lie before the routing offset: the site records, then the nets
		int cacheStart = (int) offsets.getSourceId();
		// The text marker bounds the placement section; the routed net lut_out must follow it, and
		// the GLOBAL_LOGIC1 record must come later still.
		int routing = indexOf(xdef, "10 END_HEADER ", 0, cacheStart);
		assertTrue(indexOf(xdef, "SLICE_X2Y1", 0, routing) > 0);
		int routed = indexOf(xdef, "7 lut_out ", routing, cacheStart);
		assertTrue(routed > 0 && indexOf(xdef, "13 GLOBAL_LOGIC1 ", routed, cacheStart) > routed);

		// After the site records, the locked-cell list: the cell with no BEL, then the end record
		int locked = 0;
		// Scans byte by byte from the start of the file for the first place where the four bytes
		// read as the marker.
		while (readFixedInt(new ByteArrayInputStream(xdef, locked, 4)) != 0xDEADDDDD)
			locked++;
		in = new ByteArrayInputStream(xdef, locked + 4, routing - locked - 4);
		// A single byte of value 1 sits between the marker and the first record.
		assertEquals(1, in.read());
		PlacementMessages.LockedCellRecord noBEL = PlacementMessages.LockedCellRecord.parseDelimitedFrom(in);
		assertTrue(noBEL.getNullBel());
		assertEquals("SLICE_X2Y1", noBEL.getSiteName().toStringUtf8());
		assertEquals(0, noBEL.getElement());
		// The list ends with a record whose site name is empty.
		assertTrue(PlacementMessages.LockedCellRecord.parseDelimitedFrom(in).getSiteName().isEmpty());

		// The cache section: net names, instance names, then the category tables
		in = new ByteArrayInputStream(xdef, cacheStart, xdef.length - cacheStart);
		assertEquals(0xDEADAAAA, readFixedInt(in));
		// Net names are numbered from 4; only lut_out is routed here.
		assertEquals(Map.of(4, "lut_out"), readEntries(in, readFixedInt(in)));
		assertEquals(0xDEADBBBB, readFixedInt(in));
		// Placed cells take 4 to 6, then the names from the later lists follow in the order they
		// are written.
		assertEquals(Map.of(4, "lut", 5, "ff", 6, "nobel", 7, "wired", 8, "named", 9, "termed", 10, "v5", 11, "v6"),
				readEntries(in, readFixedInt(in)));
		assertEquals(0xDEAD1111, CacheMessages.CacheHeader.parseDelimitedFrom(in).getMagic());
		// One table per category, in enum order, with entries numbered 1 to count in sequence.
		for (NameCategory category : NameCategory.values()) {
			CacheMessages.CacheTypeTable table = CacheMessages.CacheTypeTable.parseDelimitedFrom(in);
			assertEquals(category.toString(), table.getTypeName().toStringUtf8());
			List<String> names = new ArrayList<>();
			for (int i = 1; i <= table.getCount(); i++) {
				CacheMessages.CacheTypeEntry entry = CacheMessages.CacheTypeEntry.parseDelimitedFrom(in);
				assertEquals(i, entry.getIndex());
				names.add(entry.getName().toStringUtf8());
			}
			if (category == NameCategory.Site)
				assertEquals(Set.of("SLICE_X0Y1", "SLICE_X2Y1"), Set.copyOf(names));
			if (category == NameCategory.LibCellType)
				assertEquals(Set.of("LUT1", "FDRE", "LUT2", "LUT3", "LUT4"), Set.copyOf(names));
			if (category == NameCategory.Wire)
				assertEquals(List.of("IMUX0"), names);
		}
		// Nothing may follow the last table.
		assertEquals(0, in.available());
	}

	@Test
	void routethruAltMappingIsASecondRecordOnAMappedPin() {
		Design design = exampleDesign();
		// A route-through cell on the site of lut, at BEL AFF.
		Cell rt = design.createCell("rt", "FDRE", design.getNetlistInstMap().get("lut").getSiteInst(), "AFF");
		rt.setRoutethru(true);
		rt.addPinMapping("D", "D");
		rt.addAltPinMapping("D", new AltPinMapping("ALT_D", "lut", "LUT1"));
		// CK has no logical mapping, so its alternative mapping writes no record
		rt.addAltPinMapping("CK", new AltPinMapping("ALT_CK", "lut", "LUT1"));
		byte[] xdef = write(design);
		assertTrue(indexOf(xdef, "ALT_D", 0, xdef.length) > 0);
		assertEquals(-1, indexOf(xdef, "ALT_CK", 0, xdef.length));
	}

	@Test
	void parallelAndSequentialOutputsAreEqual() {
		// The same design written sequentially and in parallel must give byte-identical output.
		ParallelismTools.setParallel(false);
		byte[] sequential = write(exampleDesign());
		ParallelismTools.setParallel(true);
		assertArrayEquals(sequential, write(exampleDesign()));
	}

	/** Writes a design holding the one net, and returns its verbose dump: one line per node. */
	static List<String> dumpChains(Design design, Net net) {
		// System.out is swapped out and then restored in finally, so a failed write cannot leave
		// the capture in place.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		NodeKind.usedNetName = net.getName();
		System.setOut(new PrintStream(captured, true));
		try {
			write(design);
		} finally {
			System.setOut(out);
			NodeKind.usedNetName = null;
		}
		String text = captured.toString();
		// The whole dump is passed as the message, so a failure shows it.
		assertFalse(text.contains("island/loop"), text);
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\n")) {
			// Keeps only the per-node lines. It joins the six flag characters at columns 27 to 33
			// with the last token, the node name, so "   !}  INT_R_X3Y1/IMUX1" holds both. A
			// shorter line would make substring throw.
			if (line.startsWith("[w1:"))
				lines.add(line.substring(27, 33) + " " + line.substring(line.lastIndexOf(' ') + 1));
		}
		return lines;
	}

	@Test
	void branchingNetTracesSideBranchFirst() {
		Design design = new Design("chains", Device.PYNQ_Z1);
		Net net = design.createNet("branch");
		net.addPIP(device.getPIP("INT_R_X3Y1/EE2END0.IMUX0"));
		net.addPIP(device.getPIP("INT_R_X3Y1/EE2END0.IMUX1"));
		// Both PIPs leave EE2END0. IMUX1, added second, is traced before IMUX0, which closes the
		// chain.
		assertEquals(List.of(
				"   !   INT_R_X3Y1/EE2END0",
				"   !}  INT_R_X3Y1/IMUX1",
				"    }] INT_R_X3Y1/IMUX0"), dumpChains(design, net));
	}

	@Test
	void rootOnThePairedPinOfTheDriverIsASpur() {
		// A second root on AMUX of the driver's site: paired with A, while AQ has no paired pin
		for (String driver : new String[] { "A", "AQ" }) {
			Design design = new Design("chains", Device.PYNQ_Z1);
			Net net = design.createNet("spur");
			net.addPIP(device.getPIP("CLBLL_L_X2Y1/CLBLL_L_" + driver + ".CLBLL_L_A1"));
			net.addPIP(device.getPIP("CLBLL_L_X2Y1/CLBLL_L_" + driver + ".CLBLL_LL_A1"));
			// Wire 2 of CLBLL_L is CLBLL_L_AMUX. The end index -1 together with the marker flag
			// makes this PIP a root on that wire.
			PIP root = new PIP(device.getTile("CLBLL_L_X2Y1"), 2, -1);
			root.setBidirectional(true);
			root.setMarker(true);
			net.addPIP(root);
			String flag = driver.equals("A") ? " " : "!";
			assertTrue(dumpChains(design, net).contains("   " + flag + "}] CLBLL_L_X2Y1/CLBLL_L_AMUX"), driver);
		}
	}

	@Test
	void bidirectionalPipIsNotWalkedBack() {
		Design design = new Design("chains", Device.PYNQ_Z1);
		Net net = design.createNet("bidi");
		net.addPIP(device.getPIP("INT_L_X1Y1/LOGIC_OUTS0.EE2BEG0"));
		PIP bidi = device.getPIP("INT_L_X1Y1/EE2BEG0.IMUX1");
		bidi.setBidirectional(true);
		net.addPIP(bidi);
		// Only three nodes appear: the bidirectional PIP is walked from EE2BEG0 to IMUX1 and never
		// back.
		assertEquals(List.of(
				"   !   INT_L_X1Y1/LOGIC_OUTS0",
				"       INT_L_X1Y1/EE2BEG0",
				"    }] INT_L_X1Y1/IMUX1"), dumpChains(design, net));
	}

	@Test
	void gapRoutedNetIsOneChainInPipOrder() {
		Design design = new Design("chains", Device.PYNQ_Z1);
		Net net = design.createNet("gap");
		net.setGapRouting(true);
		PIP first = device.getPIP("INT_L_X1Y1/LOGIC_OUTS0.EE2BEG0");
		first.setMarker(true);
		net.addPIP(first);
		net.addPIP(device.getPIP("INT_L_X1Y1/EE2BEG0.IMUX1"));
		// One chain in PIP order behind a placeholder node. Each PIP adds both of its wires, so
		// EE2BEG0 appears twice.
		assertEquals(List.of(
				"   !   NoTile/NoWire",
				"       INT_L_X1Y1/LOGIC_OUTS0",
				"       INT_L_X1Y1/EE2BEG0",
				"       INT_L_X1Y1/EE2BEG0",
				"    }] INT_L_X1Y1/IMUX1"), dumpChains(design, net));
	}

	@Test
	void nodeWordsCarryFlagsKindAndIdentity() {
		Tile tile = device.getTile("INT_L_X1Y1");
		Node node = new Node(tile, 2);
		node.setBranch(true);
		node.setFixed(true);
		node.setBranchStart();
		node.setBranchEnd(true);
		node.setChainBoundary(true);
		node.setBranch(false);
		// Four flags remain set after branch is cleared, giving 0b01111 in the top 7 bits; the low
		// 25 bits hold the tile address.
		assertEquals(0b01111, node.getWord1(0) >>> 25);
		assertEquals(tile.getUniqueAddress(), node.getWord1(0) & 0x1FFFFFF);
		node.setKindIndex(-1);
		// -1 is stored in 16 bits, so it reads back as 65535, which maps to the NULL kind.
		assertEquals(65535, node.getKindIndex());
		assertEquals(NodeKindEnum.NULL, node.getKind());
		// Word 2 for layout 0 holds the wire in the upper half and the kind index in the lower
		// half.
		assertEquals(2 << 16 | 0xFFFF, node.getWord2(0));
		node.setKind(NodeKindEnum.LOGICAL_DRIVER);
		// Setting the kind places index 65532 in the lower half of word 1 for layout 1.
		assertEquals(65532, node.getWord1(1) & 0xFFFF);
		assertEquals(tile.getUniqueAddress(), node.getWord2(1));
		assertEquals(2, node.getWord3());
		// Flags and kind do not change a node's identity
		assertEquals(new Node(tile, 2), node);
		assertEquals(new Node(tile, 2).hashCode(), node.hashCode());

		PIP pip = new PIP(tile, 0, 2);
		// Returns the PIP's other wire: 2 from wire 0, 0 from wire 2, and -1 for a node on neither
		// end.
		assertEquals(2, new Node(tile, 0).getOtherWireIndex(pip));
		assertEquals(0, node.getOtherWireIndex(pip));
		assertEquals(-1, new Node(tile, 4).getOtherWireIndex(pip));

		Node marker = Node.createMarker(true);
		assertTrue(marker.isMarker() && marker.isBranch());
		assertEquals(65531, marker.getKindIndex());
		Node delay = new Node(null, 0);
		delay.makeDelay();
		delay.setDelayIndex(7);
		assertEquals(NodeKindEnum.DELAY, delay.getKind());
		// A delay node keeps its delay index in the upper half and 65534 as its kind.
		assertEquals(7 << 16 | 65534, delay.getWord2(0));
	}
}
