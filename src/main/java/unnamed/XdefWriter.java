/*
 * Serializes a Design into one ByteBlock made of a design header, the placement, design-data and
 * tile-element sections followed by the routing section, and a string cache. writeXdef first
 * builds an IndexTable of instance, net and per-category name numbers by running indexThread
 * directly. It then runs each section as a StreamTask that writes into its own ByteBlock, and
 * splits large site, net and name lists into parallel chunks when the target stream is a
 * ByteBlockOutputStream. The text routing section comes from writeNet, which turns each net's PIPs
 * into chains of Nodes, either directly in PIP order or through buildNetChains and traceChain. The
 * header is produced last, once its offsets can be derived from the sizes of the finished blocks,
 * but it is placed first in the result.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.ellarel.rapidwright.design.AltPinMapping;
import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.DesignHeader;
import com.ellarel.rapidwright.design.ElementSite;
import com.ellarel.rapidwright.design.InstTerm;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.design.TileWire;
import com.ellarel.rapidwright.design.TypedTile;
import com.ellarel.rapidwright.design.V5PinEntry;
import com.ellarel.rapidwright.design.V6PinEntry;
import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.NodeEdge;
import com.ellarel.rapidwright.device.NodeKindEnum;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Series;
import com.ellarel.rapidwright.device.SitePIP;
import com.ellarel.rapidwright.device.SitePin;
import com.ellarel.rapidwright.device.SiteType;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.TileType;
import com.ellarel.rapidwright.tests.CodePerfTracker;
import com.ellarel.rapidwright.util.ByteBlock;
import com.ellarel.rapidwright.util.ByteBlockOutputStream;
import com.ellarel.rapidwright.util.CountingOutputStream;
import com.ellarel.rapidwright.util.NullOutputStream;
import com.ellarel.rapidwright.util.ParallelismTools;
import com.ellarel.rapidwright.util.Utils;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All members are static; muxPinMap is filled once in the static block and is only read
 * afterwards.
 */
public class XdefWriter {
	// Marker nodes added to a gap-routed chain after a directional PIP
	private static final Node falseNode = Node.createMarker(false);
	/**
	 * Both markers are single shared instances, so the same object is added to the gap-routed
	 * chains of every net that needs one, including nets written by parallel chunk tasks.
	 */
	private static final Node trueNode = Node.createMarker(true);

	/**
	 * Writes s as its char count in decimal, a space, the bytes from s.getBytes() and another
	 * space; for example "VCC" becomes "3 VCC ". A reader must use the leading count to find the
	 * end, since the string itself may contain spaces.
	 */
	private static void writeString(OutputStream os, String s) {
		writeInt(os, s.length());
		try {
			os.write(s.getBytes());
			os.write(' ');
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes i as ASCII decimal followed by one space, so 42 becomes "42 " and -1 becomes "-1 ";
	 * every numeric field of the text header and routing sections goes through here.
	 */
	private static void writeInt(OutputStream os, int i) {
		try {
			os.write(Integer.toString(i).getBytes());
			os.write(' ');
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the header: a text tag, space-separated DesignHeader fields, the entry table,
	 * checksum and trailer, then two protobuf messages holding the routing and end offsets and the
	 * netlist flag. writeXdef calls this twice, once into a counting stream to measure it and once
	 * for real, so the bytes written must depend only on the header values.
	 */
	private static void writeDesignHeader(OutputStream os, Design design) {
		try {
			// The tag has no count and no trailing space, so the first count written by
			// writeString follows it directly.
			os.write("Ellarel_Design_Exchange_Format".getBytes());

			// A missing header is created from the part and stored on the design, so later calls
			// and the offset setters in writeXdef work on the same object.
			DesignHeader dh = design.getHeader();
			if (dh == null) {
                dh = HeaderFactory.createHeader(design.getPart());
				design.setHeader(dh);
			}

			writeString(os, dh.getFormatName());
			writeString(os, dh.getPartName());
			writeString(os, dh.getDeviceName());
			writeString(os, dh.getPackageName());
			writeString(os, dh.getSpeedGrade());
			writeString(os, dh.getFamilyName());
			writeInt(os, dh.hasRouting() ? 1 : 0);
			writeString(os, dh.getArchitectureName());
			writeInt(os, dh.getFamilyIndex());
			writeInt(os, dh.getArchitectureIndex());
			writeInt(os, dh.getSeriesIndex());
			writeInt(os, 0);
			writeInt(os, 0);
			writeInt(os, dh.getEntryCount());
			// Three zero fields follow the entry count; the entry arrays must hold at least that many
			// elements.
			for (int i = 0; i < 3; i++) {
				writeInt(os, 0);
			}
			int[] entryIdxs = dh.getEntryIndices();
			int[] entryIdAlts = dh.getEntryAltIndices();
			int[] entryIdLocs = dh.getEntryLocIndices();
			String[] entries = dh.getEntries();
			// Each entry is three integers and a counted string, so an entry with indices 2, 0, 5
			// and name "X" produces "2 0 5 1 X ".
			for (int i = 0; i < dh.getEntryCount(); i++) {
				writeInt(os, entryIdxs[i]);
				writeInt(os, entryIdAlts[i]);
				writeInt(os, entryIdLocs[i]);
				writeString(os, entries[i]);
			}

			// The checksum is printed as unsigned, so a negative long such as -1 appears as
			// 18446744073709551615 rather than with a minus sign.
			long csum = dh.getChecksum();
			try {
				os.write(Long.toUnsignedString(csum).getBytes());
				os.write(' ');
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Unlike every other field the trailer has no space after it, so the first protobuf
			// message begins right after its last digit.
			int trailer = dh.getTrailer();
			try {
				os.write(Integer.toString(trailer).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}

			// These offsets are the values writeXdef stores before the second header pass; on the
			// measuring pass they still hold the header's earlier values.
			XdefMessages.XdefDesignInfo.Builder xdiBuilder = XdefMessages.XdefDesignInfo.newBuilder();
			xdiBuilder.setSourceId(design.getHeader().getRoutingOffset());
			xdiBuilder.setTargetId(design.getHeader().getEndOffset());
			MessageWriter.writeMessage(os, xdiBuilder.build());

			XdefMessages.XdefNetlistRef.Builder refs = XdefMessages.XdefNetlistRef.newBuilder();
			refs.setNetlistFlag(design.getHeader().hasNetlist() ? 1 : 0);
			MessageWriter.writeMessage(os, refs.build());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one CacheStringEntry with the UTF-8 string and its index, then clears the builder so
	 * the caller can reuse it for the next entry; each thread passes its own builder because it is
	 * mutated here.
	 */
	private static void writeIndexedString(OutputStream stream, int index, String string, CacheMessages.CacheStringEntry.Builder stringBuilder) {
		stringBuilder.setString(ByteString.copyFromUtf8(string));
		stringBuilder.setIndex(index);
		MessageWriter.writeMessage(stream, stringBuilder.build());
		stringBuilder.clear();
	}

	/**
	 * Returns the placed site instances; a site-locked site is left out when all its cells are
	 * floating and it has no used site PIPs. Locked cells found in site-locked sites are
	 * added to lockedCells.
	 */
	private static ArrayList<SiteInst> collectPlacedSiteInsts(Design design, ArrayList<Cell> lockedCells) {
		ArrayList<SiteInst> placedSiteInsts = new ArrayList<>();
		for (SiteInst si : design.getSiteInsts()) {
			if (!si.isPlaced())
				continue;
			// Locked cells of a site-locked site are added before the skip test below, so they are
			// collected even when the site itself is then left out.
			if (si.isSiteLocked()) {
				boolean allFloating = true;
				for (Cell c : si.getCells()) {
					if (!c.isFloating())
						allFloating = false;
					if (c.isLocked()) {
						lockedCells.add(c);
					}
				}
				// A site-locked site with no cells also counts as all floating, so it is dropped
				// unless it uses site PIPs.
				if (allFloating && !si.hasUsedSitePIPs())
					continue;
			}
			placedSiteInsts.add(si);
		}
		return placedSiteInsts;
	}

	/**
	 * Writes one placed site as magic-delimited blocks: the SiteInstRecord, two cell counts, the
	 * element list with pin mappings, running counts, site PIP states, site net bindings and this
	 * site's locked-listed cells. The builders are passed in so one set serves many calls, and
	 * each is cleared after use. lockedCells is scratch space: both callers pass a fresh list, it
	 * collects this site's locked-listed cells and is cleared before returning.
	 */
	private static void writeSiteInst(OutputStream os, IndexTable indexTable, boolean xdefVerbose,
			SiteInst si, ArrayList<Cell> lockedCells, PlacementMessages.SiteInstRecord.Builder siteBuilder,
			PlacementMessages.ElementRecord.Builder elementBuilder, PlacementMessages.InstTermRecord.Builder pinBuilder,
			PlacementMessages.PipRecord.Builder pipBuilder, PlacementMessages.CellRecord.Builder cellRecordBuilder) {
		// message SiteInstRecord
		siteBuilder.setSiteFlags(0L); // long siteFlags
		siteBuilder.setSiteMagic(0xDEAD3333); // int siteMagic
		siteBuilder.setSiteName(ByteString.copyFromUtf8(si.getSite().getName())); // bytes siteName
		siteBuilder.setSiteTypeIndex(indexTable.indexOf(NameCategory.SiteType, si.getSiteTypeEnum().toString())); // int siteTypeIndex
		MessageWriter.writeMessage(os, siteBuilder.build());
		siteBuilder.clear();

		// Count fixed and placed cells
		int fixedInsts = 0;
		// The counts written before the element list use isSiteFixed, while the running counts
		// built in the BEL loop use isBELFixed, so the two pairs can differ for the same site.
		int placedInsts = 0;
		int runningFixedInsts = 0;
		int runningPlacedInsts = 0;
		// Locked-listed cells go to the locked list and are not counted; locked cells that are
		// floating are skipped.
		for (Cell c : si.getCells()) {
			if (c.isLockedListed()) {
				lockedCells.add(c);
				continue;
			}
			if (c.isLocked() && c.isFloating())
				continue;
			// A site-fixed cell counts as fixed even when it is a routethru; only cells that are
			// neither site-fixed nor routethru count as placed. A site with one site-fixed LUT,
			// one routethru and one plain FF gives fixedInsts=1, placedInsts=1.
			if (c.isSiteFixed()) {
				if (xdefVerbose)
					System.out.println("FixedInst " + c.getBELName() + " " + c.getName());
				fixedInsts++;
			} else if (!c.isRoutethru()) {
				placedInsts++;
			}
		}

		MessageWriter.writeFixedInt(os, fixedInsts); // int fixedInsts
		MessageWriter.writeFixedInt(os, placedInsts); // int placedInsts
		// message ElementList start {
		final int ElementListMagic = 0xDEAD4444;
		MessageWriter.writeFixedInt(os, ElementListMagic); // int magic
		SiteType type = si.getSiteType();
		// One element record follows for every BEL of the site type, occupied or not, so a reader
		// can expect exactly belCount records.
		int belCount = type.getBELCount();
		MessageWriter.writeVarInt(os, belCount); // int beListCount
		if (xdefVerbose)
			System.out.println(si.getSiteName() + " fixedInsts=" + fixedInsts + ", placedInsts=" + placedInsts
					+ " belCount=" + belCount);
		// BELs are visited in site-type order and the cell is looked up by BEL name, so each
		// element record describes at most one cell.
		for (int i = 0; i < belCount; i++) {
			BEL bel = type.getBELs()[i];
			Cell cell = si.getCell(bel.getName());
			// A locked-listed or floating cell is treated as if the element were empty.
			if (cell != null && (cell.isLockedListed() || cell.isFloating())) {
				cell = null;
			}
			// message ElementRecord start {
			MessageWriter.writeFixedInt(os, indexTable.indexOf(NameCategory.Element, bel.getName())); // int elementIndex
			// A routethru cell writes belFlag 0 and no ElementRecord, but because cell stays
			// non-null its pin mappings are still written below.
			boolean isNonRouteThruCell = cell != null && !cell.isRoutethru();
			MessageWriter.writeVarInt(os, isNonRouteThruCell ? 1 : 0); // int belFlag
			if (xdefVerbose) {
				System.out.println(si.getSiteName() + "." + bel.getName() + " isNonRouteThruCell=" + isNonRouteThruCell);
			}
			// } message end ElementRecord
			// message ElementList continued
			MessageWriter.writeFixedInt(os, 0xDEAD5555);
			if (isNonRouteThruCell) {
				elementBuilder.setBelFixed(cell.isBELFixed());
				elementBuilder.setSiteFixed(cell.isSiteFixed());
				// The lookup finds the name because the instance-index task indexed every cell of
				// every SiteInst; the Integer result is unboxed here.
				elementBuilder.setCellIndex(indexTable.instanceIndices().get(cell.getName()));
				{
					// A cell with no type writes cell type index 0.
					int cellTypeIndex = 0;
					if (cell.getType() != null) {
						cellTypeIndex = indexTable.indexOf(NameCategory.LibCellType, cell.getType());
					}
					elementBuilder.setCellTypeIndex(cellTypeIndex);
				}
				elementBuilder.setSiteFixed(cell.isSiteFixed());
				// The running counts follow the element data actually written, so a cell nulled
				// above as floating or locked-listed adds nothing to them.
				if (cell.isBELFixed()) {
					if (xdefVerbose)
						System.out.println("RunningFixedInst " + cell.getBELName() + " " + cell.getName());
					runningFixedInsts++;
				} else if (!cell.isRoutethru()) {
					runningPlacedInsts++;
				}
				if (xdefVerbose)
					System.out.println("\telementFixed=" + cell.isBELFixed() +
							" siteFixed=" + cell.isSiteFixed() + " name=" + cell.getName() + " type=" + cell.getType());

				MessageWriter.writeMessage(os, elementBuilder.build());
				elementBuilder.clear();
			} // non-null cell

			MessageWriter.writeFixedInt(os, 0xDEAD6666); // int 0xDEAD6666
			int numPins = bel.getPins().length;
			// The pin count is the BEL's full pin count, not the number of mapped pins; each pin
			// then carries its own record count of 0, 1 or 2.
			if (cell != null) {
				MessageWriter.writeFixedInt(os, numPins); // int size: the total number of possible logical pin mappings from the element BEL pins
				for (int k = 0; k < numPins; k++) {
					BELPin pin = bel.getPin(k);
					MessageWriter.writeFixedInt(os, indexTable.indexOf(NameCategory.ElementPin, pin.getName())); // int belPinIndex
					int numInstTerm = 0;
					// A null mapping is treated as an unmapped pin; the cell != null test is
					// always true inside this branch.
					String instTermName = cell != null ? cell.getLogicalPinMapping(pin.getName()) : null;
					if (instTermName != null)
						numInstTerm++;
					// A routethru cell with an alternative mapping on a mapped pin writes a second
					// record.
					if (instTermName != null && cell.isRoutethru() && cell.getAltPinMapping(pin.getName()) != null)
						numInstTerm++;
					// Worked case: a routethru cell whose pin maps to I0 and also has an
					// alternative mapping writes 2 here, then one record for the routethru cell
					// and one for the alternate cell; an unmapped pin writes 0 and nothing else.
					MessageWriter.writeVarInt(os, numInstTerm); // int arraySize
					if (xdefVerbose)
						System.out.println("\t" + k + ". pinName=" + pin.getName() + "numInstTerm=" + numInstTerm);

					if (numInstTerm > 0) {
						// message InstTermRecord start {
						pinBuilder.setPinFixed(cell.isPinFixed(pin.getName())); // int: pinFixed
						pinBuilder.setCellType(indexTable.indexOf(NameCategory.LibCellType, cell.getType())); // int cellType
						// The two global constant names are written as indices 1 and 2, the slots
						// the net-index task reserves for GLOBAL_LOGIC0 and GLOBAL_LOGIC1, with an
						// empty term name instead of a cell's.
						if (instTermName.equals("GLOBAL_LOGIC0") || instTermName.equals("GLOBAL_LOGIC1")) {
							pinBuilder.setCellIndex((instTermName.equals("GLOBAL_LOGIC0") ? 1 : 2)); // int instName / netIndex:
							pinBuilder.setInstTerm(ByteString.copyFromUtf8("")); // int instTermName:
						} else {
							pinBuilder.setCellIndex(indexTable.instanceIndices().get(cell.getName())); // int instName / netIndex:
							pinBuilder.setInstTerm(ByteString.copyFromUtf8(instTermName)); // int instTermName:
						}
						MessageWriter.writeMessage(os, pinBuilder.build()); // } message InstTermRecord end

						if (xdefVerbose)
							System.out.println("\t\t isPinFixed=" + cell.isPinFixed(pin.getName()) + " cellType=" + cell.getType() +
									" instName=" + indexTable.instanceNames().get(pinBuilder.getCellIndex()) + " instTermName=" + pinBuilder.getInstTerm().toStringUtf8());

						pinBuilder.clear();
					}

					if (numInstTerm > 1) {
						// message InstTermRecord start {
						pinBuilder.setPinFixed(cell.isPinFixed(pin.getName())); // int: pinFixed
						// The second record takes its cell type, cell index and logical name from
						// the alternative mapping; only the pin-fixed flag still comes from the
						// routethru cell.
						AltPinMapping apm = cell.getAltPinMapping(pin.getName());
						pinBuilder.setCellType(indexTable.indexOf(NameCategory.LibCellType, apm.getAltCellType())); // int cellType
						// The global-constant test still looks at the primary mapping name, not at
						// the alternative's logical name.
						if (instTermName.equals("GLOBAL_LOGIC0") || instTermName.equals("GLOBAL_LOGIC1")) {
							pinBuilder.setCellIndex((instTermName.equals("GLOBAL_LOGIC0") ? 1 : 2)); // int instName / netIndex:
							pinBuilder.setInstTerm(ByteString.copyFromUtf8("")); // int instTermName:
						} else {
							pinBuilder.setCellIndex(indexTable.instanceIndices().get(apm.getAltCellName())); // int instName / netIndex:
							pinBuilder.setInstTerm(ByteString.copyFromUtf8(apm.getLogicalName())); // int instTermName:
						}
						MessageWriter.writeMessage(os, pinBuilder.build()); // } message InstTermRecord end

						if (xdefVerbose)
							System.out.println("\t\t * isPinFixed=" + cell.isPinFixed(pin.getName()) + " cellType=" + apm.getAltCellType() +
									" instName=" + indexTable.instanceNames().get(pinBuilder.getCellIndex()) + " instTermName=" + apm.getLogicalName());

						pinBuilder.clear();
					}

				} // for each element pin
			} else {
				// No cell on this element, so no pin mappings follow
				MessageWriter.writeFixedInt(os, 0); // int size: the total number of possible logical pin mappings from the element BEL pins
			}
		} // each bel
		// These counts are written after the element list and cover only cells that received an
		// ElementRecord, split by isBELFixed as counted in the loop.
		MessageWriter.writeFixedInt(os, runningFixedInsts); // int fixedInsts;
		MessageWriter.writeFixedInt(os, runningPlacedInsts); // int placedInsts;
		if (xdefVerbose)
			System.out.println(" runningFixedInst=" + runningFixedInsts + ", runningPlacedInst=" + runningPlacedInsts);
		// message ElementList end }

		MessageWriter.writeFixedInt(os, 0xDEAD7777); // int 0xDEAD7777
		// Every site PIP of the type is written, used or not; the state is the ordinal of the
		// status enum, so reordering that enum changes the numbers in the file.
		int sitePIPs = type.getSitePIPs().length;
		MessageWriter.writeFixedInt(os, sitePIPs); // int pipListSize
		for (int j = 0; j < sitePIPs; j++) {
			// message PipRecord start {
			SitePIP sitePIP = type.getSitePIPs()[j];
			pipBuilder
			.setElement(indexTable.indexOf(NameCategory.Element, sitePIP.getBELName())) // int element;
			.setInputPin(indexTable.indexOf(NameCategory.ElementPin, sitePIP.getInputPinName())) // int inputPin;
			.setOutputPin(indexTable.indexOf(NameCategory.ElementPin, sitePIP.getOutputPinName())) // int outputPin;
			.setState(si.getSitePIPStatus(j).ordinal()); // int state;
			MessageWriter.writeMessage(os, pipBuilder.build());
			if (xdefVerbose)
				System.out.println("\t" + sitePIP.getBELName() + " " + sitePIP.getInputPinName() + " " + sitePIP.getOutputPinName() + " state=" + pipBuilder.getState());
			pipBuilder.clear();
		}

		MessageWriter.writeFixedInt(os, 0xDEAD8888); // int 0xDEAD8888
		int siteNetNames = type.getSiteNetNames().length;
		MessageWriter.writeFixedInt(os, siteNetNames); // int netsCount
		for (int j = 0; j < siteNetNames; j++) {
			String siteNetName = type.getSiteNetName(j);
			MessageWriter.writeFixedInt(os, indexTable.indexOf(NameCategory.SiteTypeNet, siteNetName)); // int netname index
			// Each site-type net writes its name index and a 0/1 flag; only a bound net adds the
			// design net index, which the net-index task registered from every site net map.
			Net n = si.getSiteNetMap().get(siteNetName);
			MessageWriter.writeVarInt(os, (n != null) ? 1 : 0); // int netMapFlag
			if (n != null) {
				MessageWriter.writeFixedInt(os, indexTable.netIndices().get(n.getName())); // int netIndex
				if (xdefVerbose)
					System.out.println("\t siteNetName=" + siteNetName + " " + (n == null ? "null" : n.getName()));
			}
		}

		// message CellList start {
		MessageWriter.writeFixedInt(os, 0xDEAD9999); // int 0xDEAD9999
		// This list holds only the locked-listed cells found in this site, because callers start
		// with an empty list and it is cleared at the end of every call.
		MessageWriter.writeVarInt(os, lockedCells.size()); // int sizePseudoArray
		for (Cell c : lockedCells) {
			// message CellRecord start {
			cellRecordBuilder
			.setElement(indexTable.indexOf(NameCategory.Element, c.getBEL().getName())) // int element
			.setBelFixed(c.isBELFixed()) // bool: isBelFixed
			.setSiteFixed(c.isSiteFixed()) // bool isSiteFixed;
			.setName(ByteString.copyFromUtf8(c.getName())); // bytes instname
			MessageWriter.writeMessage(os, cellRecordBuilder.build());
			cellRecordBuilder.clear();
			if (xdefVerbose)
				System.out.println("terminal=" + c.getBEL().getName() +
						" elementFixed=" + c.isBELFixed() + " siteFixed=" + c.isSiteFixed() + " name=" + c.getName());
		}
		// Clearing here keeps the next site's CellList from repeating these cells when the caller
		// reuses the list.
		lockedCells.clear();
		// } message CellList end
	}

	/**
	 * Writes one net to the text routing section: its name, chain counts and, for each chain, its
	 * node count followed by two integers per node, or three on Versal parts. A gap-routed net
	 * becomes one chain built in PIP order here; other nets are split into chains by
	 * buildNetChains. isFirst adds extra zero fields to the net header and to its first chain,
	 * which the routing task requests for exactly one net.
	 */
	private static void writeNet(OutputStream os, Net n, boolean isFirst, Design design) {
		int mismatches = 0;
		// Verbose tracing and the reference comparison run only for the net whose name equals
		// NodeKind.usedNetName; nothing is printed for other nets.
		boolean xdefVerbose = n.getName().equals(NodeKind.usedNetName);
		// versal is written as a flag in every chain header and also decides whether a third word
		// follows each node.
		int versal = design.getPart().isVersal() ? 1 : 0;

		ArrayList<String> debugOutput = null;
		ArrayList<java.util.ArrayList<Node>> chains;
		// A gap-routed net keeps the PIP order exactly in a single chain; for a reversed PIP, n1
		// takes the end wire index and n2 the start wire index.
		if (n.hasGapRouting()) {
			ArrayList<java.util.ArrayList<Node>> netChains = new ArrayList<>();
			java.util.ArrayList<Node> chain = new ArrayList<>();
			netChains.add(chain);
			Node prev = null;
			List<PIP> pips = n.getPIPs();
			for (int i = 0; i < pips.size(); i++) {
				PIP p = pips.get(i);
				Node n1 = new Node(p.getTile(), (p.isReversed() ? p.getEndWireIndex() : p.getStartWireIndex()));
				// Before a PIP with a marker, a true or false marker node is added,
				// unless the next PIP starts on this PIP's start wire; in that case the flag is
				// set on n1 itself.
				if (p.hasMarker()) {
					boolean createTrueFalseTokens = false;
					if (i < pips.size() - 1 && !pips.get(i + 1).isEndWireNull()) {
						PIP nextPip = pips.get(i + 1);
						// Does the next PIP start on this PIP's start wire?
						createTrueFalseTokens = n1.getWire() == (nextPip.isReversed() ? nextPip.getEndWireIndex() : nextPip.getStartWireIndex())
								&& n1.getTile().equals(nextPip.getTile());
						// If the wire indices differ, the next PIP's start Node (its end Node when
						// reversed) is compared against n1 as a second chance to match.
						if (!createTrueFalseTokens) {
							Node n3 = nextPip.isReversed() ? nextPip.getEndNode() : nextPip.getStartNode();
							createTrueFalseTokens = n3.getWire() == n1.getWire() && n3.getTile().equals(n1.getTile());
						}
					}
					// Example: PIP i starts on wire 7 of tile T and PIP i+1 also starts on wire 7
					// of T, so n1 becomes a repeated start holding the marker value as its branch
					// flag and no marker node is added; had PIP i+1 started elsewhere, trueNode or
					// falseNode would be added before n1.
					if (createTrueFalseTokens) {
						n1.setRepeatedStart();
					}
					boolean inv = p.getMarkerValue();
					if (!createTrueFalseTokens) {
						chain.add(inv ? trueNode : falseNode);
					} else {
						n1.setBranch(inv);
					}
				}

				// A start node is skipped only when it repeats the previous start node and that
				// node is marked as a repeated start, which avoids writing the same wire twice.
				if (prev == null || !prev.isRepeatedStart()
						|| (prev.getWire() != n1.getWire() || !prev.getTile().equals(n1.getTile()))) {
					// Only a node that is actually added takes the start-branch-end flag from its
					// PIP; a skipped duplicate start leaves the earlier node's flags unchanged.
					if (p.isStartBranchEnd()) {
						n1.setBranchEnd(true);
					}
					chain.add(n1);
				}

				Node n2 = null;
				// A PIP without an end wire contributes only its start node, and the later steps
				// that need n2 do nothing for it.
				if (!p.isEndWireNull()) {
					n2 = new Node(p.getTile(), (p.isReversed() ? p.getStartWireIndex() : p.getEndWireIndex()));
					// Write the tail end of the pip
					chain.add(n2);
				}
				if (p.isBidirectional()) {
					// Encode other side of bidirectional PIP onto this node
					int bidiIdx = n1.getOtherWireIndex(p);
					// The other-wire index is tried from the start node first and, when that gives
					// -1, from the end node; with no end node the kind index stays -1.
					if (bidiIdx == -1) {
						bidiIdx = n2 == null ? -1 : n2.getOtherWireIndex(p);
					}
					n1.setKindIndex(bidiIdx);
				}
				if (n2 != null) {
					n2.setKindIndex(n2.getOtherWireIndex(p));
				}

				if (p.isEndBranchStart() && n2 != null) {
					n2.setBranchStart();
				}

				if (p.isPIPFixed()) {
					n1.setFixed(true);
					if (n2 != null)
						n2.setFixed(true);
				}

				// A delay becomes a tile-less node placed right after the PIP's end node, carrying
				// the delay index and the PIP's fixed flag.
				if (p.hasDelay()) {
					Node siteNode = new Node(null, 0);
					siteNode.makeDelay();
					siteNode.setDelayIndex(p.getDelayIndex());
					if (p.isPIPFixed())
						siteNode.setFixed(true);
					chain.add(siteNode);
				}
				// prev always refers to this PIP's start node, whether or not it was added, and
				// the skip test only fires when that node was itself flagged as a repeated start.
				prev = n1;
			}
			// The routing task passes only nets that have PIPs, and the first PIP's start node is
			// always added, so the chain is non-empty when its ends are marked here.
			chain.get(0).setBranch(true);
			chain.get(0).setChainBoundary(true);
			chain.get(chain.size() - 1).setBranchEnd(true);
			chain.get(chain.size() - 1).setChainBoundary(true);
			chains = netChains;
		} else {
			chains = buildNetChains(n);
		}

		// With isFirst false, a net with three chains writes its counted name then "0 2 3 0 ": a
		// zero, the chain count minus one, the chain count and a zero.
		writeString(os, n.getName());
		writeInt(os, 0);
		if (isFirst) {
			writeInt(os, 0);
		}
		writeInt(os, chains.size() - 1); // chainIdx int
		if (isFirst) {
			writeInt(os, 0);
			writeInt(os, 0);
			writeInt(os, 0);
		}
		writeInt(os, chains.size()); // chainNs int
		writeInt(os, 0); // chainNc int
		if (isFirst) {
			writeInt(os, 0);
			writeInt(os, 0);
		}
		for (int i = 0; i < chains.size(); i++) {
			java.util.ArrayList<Node> chain = chains.get(i);
			writeInt(os, chain.size());
			writeInt(os, versal);
			// isFirst is a parameter copy, so clearing it here limits the extra fields to this
			// net's first chain without affecting the caller.
			if (isFirst) {
				writeInt(os, 0);
				writeInt(os, versal);
				isFirst = false;
			}
			for (Node node : chain) {
				int word1 = node.getWord1(versal);
				int word2 = node.getWord2(versal);

				if (xdefVerbose) {
					String tile = node.getTile() == null ? "NoTile" : node.getTile().getName();
					String wire = node.getTile() == null ? "NoWire" : node.getWireName();
					// Flag bits come from word1: bit 29 gives '!', 28 '*', 27 '{', 26 '}', and bit
					// 25 combined with bit 27 or 26 gives '[' or ']'.
					boolean b = (word1 >> 29 & 1) == 1;
					boolean s = (word1 >> 28 & 1) == 1;
					boolean e = (word1 >> 27 & 1) == 1;
					boolean bit26 = (word1 >> 26 & 1) == 1;
					boolean d = (word1 >> 25 & 1) == 1;
					int kindIndex = 0;
					// The kind index sits in the low 16 bits of word1 on Versal and of word2
					// otherwise.
					if (versal != 0) {
						kindIndex = word1 & 0xFFFF;
						node.getWord3();
					} else {
						kindIndex = word2 & 0xFFFF;
					}
					char[] marks = new char[6];
					marks[0] = (d & e) ? '[' : ' ';
					marks[1] = e ? '{' : ' ';
					marks[2] = s ? '*' : ' ';
					marks[3] = b ? '!' : ' ';
					marks[4] = bit26 ? '}' : ' ';
					marks[5] = (d & bit26) ? ']' : ' ';
					String kindStr = NodeKind.fromIndex(kindIndex).name();
					String delayIndexStr = (kindStr.equals("DELAY")) ? "DelayIndex=" + node.getDelayIndex() : "";

					if (debugOutput == null)
						debugOutput = new ArrayList<>();
					String tileAndWire = tile + "/" + wire;
					String line = String.format("[w1:%8x][w2:%8x] %s (%5d) %s", word1, word2, new String(marks), kindIndex, kindStr);
					// Do verification here
					TreeMap<String, String> m = NodeKind.referenceDump != null ? NodeKind.referenceDump.get(n.getName()) : null;
					// When a reference dump exists for this net, the line without tile and wire is
					// compared with the stored line under the same tile/wire key, and each
					// difference is printed and counted.
					if (m != null) {
						String max = m.get(tileAndWire);
						if (!max.equals(line)) {
							System.out.println("Mismatch on " + tileAndWire + ":");
							System.out.println("  ORIG: " + max);
							System.out.println("  MODI: " + line);
							mismatches++;
						}
					}
					line = String.format("[w1:%8x][w2:%8x] %s (%5d) %s %s %s/%s\n", word1, word2, new String(marks), kindIndex, kindStr, delayIndexStr, tile, wire);

					debugOutput.add(line);
					System.out.print(line);
				}

				// Node words are written as signed decimal text, so a word with bit 31 set appears
				// as a negative number.
				writeInt(os, word1);
				writeInt(os, word2);
				if (versal > 0) {
					writeInt(os, node.getWord3());
				}
			}
		}

		if (xdefVerbose & mismatches > 0) {
			System.out.println("MISMATCH COUNT=" + mismatches);
		}
	}

	/**
	 * Appends n3 and, when a delay split point was registered for the edge from the previous chain
	 * entry to n3, appends that delay node straight after it.
	 */
	private static void appendNodeToChain(Node n3, ArrayList<Node> chain, HashMap<NodeEdge, Node> splitPoints) {
		chain.add(n3);
		if (chain.size() <= 1)
			return;
		// Look up a split point between the last two nodes
		NodeEdge edge = new NodeEdge();
		edge.setFrom(chain.get(chain.size() - 2));
		edge.setTo(n3);
		Node siteNode = splitPoints.get(edge);
		if (siteNode != null) {
			// Add the split point to the chain
			chain.add(siteNode);
		}
	}

	/**
	 * Depth-first walk from n that appends every reachable node to chain, consuming adjacency
	 * entries so no edge is followed twice. At a fork the second and later children are traced
	 * first by recursion, each starting a branch, and the walk then continues along the first
	 * child. Returns true when n or a node on this main path is a head node; sameSiteLut keeps the
	 * branch flag off the start node.
	 */
	private static boolean traceChain(Node n, HashMap<Node, ArrayList<Node>> adjacencies, java.util.ArrayList<Node> chain,
			HashMap<NodeEdge, Node> splitPoints, boolean sameSiteLut) {
		boolean isMixedChain = false;
		if (n.isHead()) {
			// A head node moves this chain to the front of the net
			isMixedChain = true;
		}
		if (n.hasPlaceholderBefore() || n.isMarker()) {
			// Marker node, not a real node
			Node dummy = new Node(null, 0);
			dummy.setKind(NodeKindEnum.PLACEHOLDER);
			dummy.setBranch(true);
			chain.add(dummy);
		} else {
			n.setBranch(!sameSiteLut);
		}
		// Flags left from an earlier role are reset so that only the leaf test below sets branch
		// end.
		n.setBranchEnd(false);
		n.setChainBoundary(false);
		appendNodeToChain(n, chain, splitPoints);
		while (true) {
			ArrayList<NodeEdge> forwards = new ArrayList<>();
			// The out-edges of n are copied before its adjacency entry is removed, so a node
			// reached again later has no children and ends its branch there.
			java.util.ArrayList<Node> l = adjacencies.get(n);
			if (l != null) {
				for (Node child : l) {
					forwards.add(new NodeEdge(n, child));
				}
			}
			for (NodeEdge edge : forwards) {
				adjacencies.remove(edge.getFrom());
			}
			if (forwards.isEmpty()) {
				// We're at the end of the chain, i.e. a leaf node
				chain.get(chain.size() - 1).setBranchEnd(true);
				return isMixedChain;
			}
			// Removing the reverse edge child→n stops a bidirectional PIP, which was added in both
			// directions, from leading back to n.
			for (NodeEdge edge : forwards) {
				Node n2 = edge.getTo();
				removeAdjacency(n2, edge.getFrom(), adjacencies);
			}
			NodeEdge firstEdge = forwards.get(0);
			Node next = firstEdge.getTo();

			// Trace the other branches first
			int count = 0;
			// Start with second node, and let first node be handled by the while loop
			for (NodeEdge edge : forwards) {
				// For A with children B and C the chain becomes A, then C and its descendants,
				// then B and its descendants; C starts with the branch flag and its last node gets
				// branch end.
				if (count++ > 0) {
					Node n2 = edge.getTo();
					traceChain(n2, adjacencies, chain, splitPoints, false);
				}
			}

			boolean mixed = next.isHead();
			if (mixed) {
				// A head node moves this chain to the front of the net
				isMixedChain = true;
			}
			if (next.hasPlaceholderBefore()) {
				// Marker node, not a real node
				Node dummy = new Node(null, 0);
				dummy.setKind(NodeKindEnum.PLACEHOLDER);
				dummy.setBranch(false);
				chain.add(dummy);
			}
			// Nodes on the main path never carry the branch flag, so only the chain start (unless
			// sameSiteLut) and side-branch starts are marked.
			next.setBranch(false);
			next.setBranchEnd(false);
			next.setChainBoundary(false);
			appendNodeToChain(next, chain, splitPoints);
			n = next;
		}
	}

	/**
	 * Removes the first entry equal to n2 from n1's list; nothing happens when n1 has no list or
	 * n2 is absent.
	 */
	private static void removeAdjacency(Node n1, Node n2, HashMap<Node, ArrayList<Node>> adjacencies) {
		ArrayList<Node> nodes = adjacencies.get(n1);
		if (nodes == null)
			return;
		for (Node searchNode : nodes) {
			if (searchNode.equals(n2)) {
				nodes.remove(searchNode);
				if (nodes.size() == 0)
					adjacencies.remove(n2);
				return;
			}
		}
	}

	/**
	 * Appends n2 to n1's successor list, creating the list on first use; adding the same pair
	 * twice gives two entries.
	 */
	private static void addAdjacency(Node n1, Node n2, HashMap<Node, ArrayList<Node>> adjacencies) {
		ArrayList<Node> nodes = adjacencies.computeIfAbsent(n1, k -> new ArrayList<>());
		nodes.add(n2);
	}

	/**
	 * Builds a directed graph of the net's PIP wires, treats nodes that are never a child as chain
	 * starts, traces one chain per start and returns the chains. Chains containing a head node are
	 * put first and, if any exists, all chains are merged into one led by a MERGED_CHAIN marker.
	 * Unlike the gap-routed path, nodes use the PIP's start and end wires as given, without
	 * swapping for reversed PIPs.
	 */
	private static ArrayList<java.util.ArrayList<Node>> buildNetChains(Net n) {
		boolean xdefVerbose = n.getName().equals(NodeKind.usedNetName);
		HashMap<Node, ArrayList<Node>> adjacencies = new HashMap<>();
		// Candidate chain starts; keys and values are the same node, so merge can fold the fixed
		// flags of repeated starts together.
		HashMap<Node, Node> unused = new HashMap<>();
		HashSet<Node> flattenedChildNodes = new HashSet<>();
		ArrayList<java.util.ArrayList<Node>> chains = new ArrayList<>();
		// Delay nodes keyed by the PIP edge they split; appendNodeToChain inserts one when that
		// edge is traced.
		HashMap<NodeEdge, Node> splitPoints = new HashMap<>();
		// Start node of the logical driver, kept only when the flag is not on the start and the
		// net fans out to more than one load; used below to spot a paired output pin in the same
		// SLICE.
		Node siteWire = null;
		for (PIP p : n.getPIPs()) {
			Node n1 = new Node(p.getTile(), p.getStartWireIndex());
			Node n2 = p.isEndWireNull() ? null : new Node(p.getTile(), p.getEndWireIndex());
			if (p.isBidirectional()) {
				// Pickup the other side of a bidi
				int bidiIdx = n1.getOtherWireIndex(p);
				if (bidiIdx == -1) {
					bidiIdx = n2 == null ? -1 : n2.getOtherWireIndex(p);
				}
				n1.setKindIndex(bidiIdx);
			}
			if (n2 != null) {
				n2.setKindIndex(n2.getOtherWireIndex(p));
			}

			if (p.isEndBranchStart() && n2 != null) {
				n2.setBranchStart();
			}

			if (p.isPIPFixed()) {
				n1.setFixed(true);
				if (n2 != null)
					n2.setFixed(true);
			}

			// A bidirectional PIP adds edges both ways and records no placeholder, driver or
			// delay; with a marker its start is also offered as a chain start.
			if (p.isBidirectional()) {
				if (n2 != null) {
					addAdjacency(n2, n1, adjacencies);
					addAdjacency(n1, n2, adjacencies);
				}
				if (p.hasMarker()) {
					n1.setRepeatedStart();
					unused.put(n1, n1);
				}
			} else {
				if (p.hasPlaceholder()) {
					if (p.isFlagOnStart()) {
						n1.setPlaceholderBefore();
					} else if (n2 != null) {
						n2.setPlaceholderBefore();
					}
				}
				if (p.isLogicalDriver()) {
					n1.setKind(NodeKindEnum.LOGICAL_DRIVER);
					if (p.isFlagOnStart()) {
						n1.setHead();
					} else if (n.getFanOut() > 1) {
						siteWire = n1;
					}
				}
				if (p.hasDelay()) {
					// Site node inserted later between this PIP's two nodes
					Node siteNode = new Node(null, 0);
					siteNode.makeDelay();
					siteNode.setDelayIndex(p.getDelayIndex());
					if (p.isPIPFixed()) {
						siteNode.setFixed(true);
					}
					splitPoints.put(new NodeEdge(n1, n2), siteNode);
				}
				// If the start node is already present, merge keeps the stored node and sets it
				// fixed when either occurrence is fixed; two PIPs from wire W where only the
				// second is fixed leave W fixed.
				unused.merge(n1, n1, (k, v) -> {
					if (!k.isFixed())
						k.setFixed(v.isFixed());
					return k;
				});
				if (n2 != null) {
					flattenedChildNodes.add(n2);
					addAdjacency(n1, n2, adjacencies);
				}
			}
		}
		// Nodes that are never a child start a chain
		for (java.util.ArrayList<Node> list : adjacencies.values()) {
			for (Node child : list) {
				unused.remove(child);
			}
		}
		boolean isMixedChain = false;
		// Iteration follows HashMap order, so the order of chains without head nodes depends on
		// node hashing, not on PIP order.
		for (Node n1 : unused.keySet()) {
			// Chain build
			java.util.ArrayList<Node> chain = new java.util.ArrayList<>();
			// Is this start node the paired output pin of the driver in the same SLICE?
			boolean lutSpur = false;
			if (siteWire != null) {
				// lutSpur needs the start node to share the driver's tile object and have the NULL
				// kind index, and both wires to map to site pins of one SLICE site whose names
				// pair in muxPinMap. Driver pin A_O and start pin AMUX give true, and the start
				// node is then traced without the branch flag.
				if (siteWire.getTile() == n1.getTile() && n1.getKindIndex() == NodeKindEnum.NULL.getIndex()) {
					SitePin spSrc = siteWire.getTile().getSitePinFromWire(siteWire.getWire());
					if (spSrc != null && Utils.isSLICE(spSrc.getSite().getSiteTypeEnum())) {
						SitePin spSnk = n1.getTile().getSitePinFromWire(n1.getWire());
						if (spSnk != null && spSrc.getSite() == spSnk.getSite()) {
							String srcName = spSrc.getPinName();
							String snkName = spSnk.getPinName();
							lutSpur = snkName.equals(muxPinMap.get(srcName));
						}
					}
				}
			}
			boolean mixed = traceChain(n1, adjacencies, chain, splitPoints, lutSpur);
			isMixedChain |= mixed;
			// Mark end of each sub chain
			chain.get(0).setChainBoundary(true);
			// Boundary flags are set after tracing because traceChain clears them on every node it
			// appends.
			chain.get(chain.size() - 1).setChainBoundary(true);
			if (xdefVerbose) {
				Device dev = n.getPIPs().iterator().next().getTile().getDevice();
				Series series = dev.getSeries();
				boolean isVersal = series == Series.Versal;
				for (Node n2 : chain) {
					String tile = n2.getTile() == null ? "NoTile" : n2.getTile().getName();
					String wire = n2.getTile() == null ? "NoWire" : n2.getWireName();
					boolean pf = n2.isFixed();
					boolean e = n2.isBranchStart();
					boolean b = n2.isBranch();
					boolean s = n2.isChainBoundary() & n2.isBranchEnd();
					boolean d = n2.isChainBoundary() & n2.isBranchStart();
					char[] marks = new char[6];
					marks[0] = d ? '[' : ' ';
					marks[1] = e ? '{' : ' ';
					marks[2] = pf ? '*' : ' ';
					marks[3] = b ? '!' : ' ';
					marks[4] = ' ';
					marks[5] = s ? ']' : ' ';
					String kind = n2.getKind().name();
					String delayIndexStr = kind.equals("DELAY") ? "DelayIndex=" + n2.getDelayIndex() : "";
				}
			}

			// Since each head chain is inserted at index 0, the first chain in the list is a head
			// chain whenever one exists, and it leads the merged chain below.
			if (mixed) {
				// Insert into the front of the net series
				chains.add(0, chain);
			} else {
				chains.add(chain);
			}
		}
		// With any head chain, internal boundaries are cleared so the merged chain keeps only a
		// leading boundary on the marker and a trailing one on its last node, and the node right
		// after the marker is reset to the NULL kind.
		if (isMixedChain) {
			// Merge all chains into one, led by a marker node
			java.util.ArrayList<Node> superChain = new java.util.ArrayList<>();
			for (java.util.ArrayList<Node> chain : chains) {
				chain.get(0).setChainBoundary(false);
				chain.get(chain.size() - 1).setChainBoundary(false);
				superChain.addAll(chain);
			}
			superChain.get(superChain.size() - 1).setChainBoundary(true);
			Node dummy = new Node(null, 0);
			dummy.setKind(NodeKindEnum.MERGED_CHAIN);
			dummy.setBranch(true);
			dummy.setChainBoundary(true);
			superChain.add(0, dummy);
			superChain.get(1).setKind(NodeKindEnum.NULL);
			chains = new ArrayList<>();
			chains.add(superChain);
		}
		// Report edges that were never traced
		for (Node key : adjacencies.keySet()) {
			// Edges still in the map were not reached from any chain start, for example a loop
			// with no start node; they are only printed and are absent from the returned chains.
			ArrayList<Node> values = adjacencies.get(key);
			if (!values.isEmpty()) {
				System.out.println("ERROR: island/loop discovered");
				for (Node n1 : values) {
					System.out.println(key + "->" + n1);
				}
			}
		}
		return chains;
	}

	/**
	 * A section writer that fills the given stream; convertTasks runs each one as its own task and
	 * rethrows its checked exceptions as RuntimeException.
	 */
	static interface StreamTask {
		void run(OutputStream s) throws ExecutionException, InterruptedException, IOException;
	}

	@SneakyThrows
	public static ByteBlock writeXdef(Design design, CodePerfTracker t) {
		// Placed sites are split into chunks of this size when written in parallel; 1300 sites
		// give (1300 + 511) / 512 = 3 chunks of 512, 512 and 276.
		final int MAX_RECORDS_PER_PARALLEL_TASK = 512;
		// The routing and data-header tasks read the header, so a new design gets it here
		if (design.getHeader() == null)
			design.setHeader(HeaderFactory.createHeader(design.getPart()));
		// The index table is built once and read by the placement and cache tasks through
		// indexThread.get(); its three parts fill different fields of the same IndexTable, so they
		// run together.
		RunnableFuture<IndexTable> indexThread = ParallelismTools.adapt(
		() -> {
				t.start("Write XDEF Header",true);
				IndexTable indexTable = new IndexTable();
				ParallelismTools.invokeAll(
					() -> {
						// Instance indices start at 4 and slots 0 to 3 of the name list stay null,
						// so a name's list position equals its index; netlist cells u1 and u2
						// followed by a site-only cell x get 4, 5 and 6.
						int[] numIndices = {4};
						int allIndices = design.getNetlistInstMap().size()
								+ design.getSiteInsts().size()
								+ design.getTileWires().size()
								+ design.getInstanceNames().size()
								+ design.getInstTerms().size()
								+ design.getV5PinEntries().size()
								+ design.getV6PinEntries().size();
						ArrayList<String> indexToInstanceNames = new ArrayList<>(allIndices);
						indexToInstanceNames.addAll(Collections.nCopies(numIndices[0], null));
						indexTable.setInstanceNames(indexToInstanceNames);
						HashMap<String, Integer> instIndices = new HashMap<>(allIndices);
						indexTable.setInstanceIndices(instIndices);
						// numIndices is a one-element array so the lambda can advance it;
						// computeIfAbsent calls the lambda only for new names, so each name is
						// appended once.
						Function<String, Integer> addToInstIndex = (e) -> {
							indexToInstanceNames.add(e);
							return numIndices[0]++;
						};
						// Index the netlist cells first
						for (String name : design.getNetlistInstMap().keySet()) {
							// Netlist names are put first, so they take the lowest indices, in the
							// key set's iteration order.
							instIndices.put(name, addToInstIndex.apply(name));
						}
						for (SiteInst si : design.getSiteInsts()) {
							for (Cell c : si.getCells()) {
								instIndices.computeIfAbsent(c.getName(), addToInstIndex);
								// Routethru cells also index their alternate cells
								if (c.isRoutethru() && c.hasAltPinMappings()) {
									for (AltPinMapping apm : c.getAltPinMappings().values())
										instIndices.computeIfAbsent(apm.getAltCellName(), addToInstIndex);
								}
							}
						}
						for (TileWire twire : design.getTileWires()) {
							if (twire.c() != null)
								instIndices.computeIfAbsent(twire.c(), addToInstIndex);
						}
						for (String name : design.getInstanceNames()) {
							instIndices.computeIfAbsent(name, addToInstIndex);
						}
						for (InstTerm it : design.getInstTerms()) {
							instIndices.computeIfAbsent(it.b(), addToInstIndex);
						}
						for (V5PinEntry e : design.getV5PinEntries()) {
							instIndices.computeIfAbsent(e.b(), addToInstIndex);
						}
						for (V6PinEntry e : design.getV6PinEntries()) {
							instIndices.computeIfAbsent(e.a(), addToInstIndex);
						}
						// With four reserved slots the list is always four longer than the map;
						// the assert checks this when assertions are enabled.
						assert (instIndices.size() + 4 == indexToInstanceNames.size());
					},
					() -> {
						int[] numIndices = {4};
						int allNets = design.getNetlistNetMap().size()
								+ design.getSiteInsts().size();
						ArrayList<String> indexToNetNames = new ArrayList<>(allNets);
						// Net slot 0 stays null and slots 1 to 3 hold the three global nets, whose
						// indices are fixed at 1, 2 and 3 for writeSiteInst; every other net
						// starts at 4.
						indexToNetNames.addAll(Collections.nCopies(4, null));
						indexTable.setNetNames(indexToNetNames);
						indexToNetNames.set(1, "GLOBAL_LOGIC0");
						indexToNetNames.set(2, "GLOBAL_LOGIC1");
						indexToNetNames.set(3, "GLOBAL_USEDNET");
						HashMap<String, Integer> netIndices = new HashMap<>(allNets);
						indexTable.setNetIndices(netIndices);
						netIndices.put("GLOBAL_LOGIC0", 1);
						netIndices.put("GLOBAL_LOGIC1", 2);
						netIndices.put("GLOBAL_USEDNET", 3);
						Function<String, Integer> addToNetIndex = (e) -> {
							indexToNetNames.add(e);
							return (numIndices[0]++);
						};
						for (String name : design.getNetlistNetMap().keySet()) {
							netIndices.computeIfAbsent(name, addToNetIndex);
						}
						for (SiteInst si : design.getSiteInsts()) {
							for (Net net : si.getSiteNetMap().values()) {
								netIndices.computeIfAbsent(net.getName(), addToNetIndex);
							}
						}
						assert (indexToNetNames.get(0) == null);
						// The map holds the three globals and every other net, while the list also
						// has the null slot 0, hence size minus one.
						assert (indexToNetNames.size() - 1 == netIndices.size());
					},
					() -> {
						// Collects every name the other sections look up, per category, so indexOf
						// can find each one; nulls may enter during collection and are removed
						// afterwards.
						EnumMap<NameCategory, HashSet<String>> set = new EnumMap<>(NameCategory.class);
						for (NameCategory nc : NameCategory.values()) {
							set.put(nc, new HashSet<>());
						}
						for (SiteInst si : design.getSiteInsts()) {
							set.get(NameCategory.Site).add(si.getSiteName());
							SiteTypeEnum siteType = si.getSiteTypeEnum();
							String siteTypeStr = null;
							if (siteType != null) {
								siteTypeStr = siteType.toString();
							}
							set.get(NameCategory.SiteType).add(siteTypeStr);
							if (si.getTile() != null) {
								set.get(NameCategory.Tile).add(si.getTile().getName());
							}
							for (Cell c : si.getCells()) {
								{
									BEL bel = c.getBEL();
									if (bel != null) {
										set.get(NameCategory.Element).add(bel.getName());
									}
								}
								set.get(NameCategory.LibCellType).add(c.getType());
								for (String pinName : c.getPinMappingsP2L().keySet()) {
									set.get(NameCategory.ElementPin).add(pinName);
								}
								if (c.isRoutethru()) {
									for (AltPinMapping apm : c.getAltPinMappings().values()) {
										set.get(NameCategory.LibCellType).add(apm.getAltCellType());
									}
								}
							}
							// Every BEL, BEL pin, site PIP endpoint and site net name of the site
							// type is added, not only used ones, because writeSiteInst writes
							// records for all of them.
							if (si.getSiteType() != null) {
								int numBels = si.getSiteType().getBELCount();
								for (int i = 0; i < numBels; i++) {
									BEL bel = si.getSiteType().getBELs()[i];
									set.get(NameCategory.Element).add(bel.getName());
									for (BELPin belPin : bel.getPins()) {
										set.get(NameCategory.ElementPin).add(belPin.getName());
									}
								}
								for (SitePIP sitePIP : si.getSiteType().getSitePIPs()) {
									set.get(NameCategory.Element).add(sitePIP.getBELName());
									set.get(NameCategory.ElementPin).add(sitePIP.getInputPinName());
									set.get(NameCategory.ElementPin).add(sitePIP.getOutputPinName());
								}
								for (Map.Entry<String, Net> e : si.getSiteNetMap().entrySet()) {
									set.get(NameCategory.SiteTypeNet).add(e.getKey());
								}
								for (String netName : si.getSiteType().getFurtherSiteNetNames()) {
									set.get(NameCategory.SiteTypeNet).add(netName);
								}
								for (String netName : si.getSiteType().getSiteNetNames()) {
									set.get(NameCategory.SiteTypeNet).add(netName);
								}
							}
						}
						// Tile wires, pin entries and tile elements add their names so the
						// design-data and routing-header tasks can resolve them.
						for (TileWire e : design.getTileWires()) {
							set.get(NameCategory.Tile).add(e.a_3());
							set.get(NameCategory.Wire).add(e.b());
							set.get(NameCategory.LibCellType).add(e.e());
						}
						for (InstTerm e : design.getInstTerms()) {
							set.get(NameCategory.LibCellType).add(e.c());
						}
						for (V5PinEntry e : design.getV5PinEntries()) {
							set.get(NameCategory.LibCellType).add(e.c());
						}
						for (V6PinEntry e : design.getV6PinEntries()) {
							set.get(NameCategory.LibCellType).add(e.b());
						}
						for (Map.Entry<TypedTile, ArrayList<ElementSite>> entry : design.getTileElements().entrySet()) {
							set.get(NameCategory.Tile).add(entry.getKey().a().getName());
							if (entry.getValue() != null) {
								for (ElementSite es : entry.getValue()) {
									set.get(NameCategory.Element).add(es.a_3().getName());
									set.get(NameCategory.Site).add(es.a().getName());
								}
							}
						}
						EnumMap<NameCategory, String[]> categoryNames = new EnumMap<>(NameCategory.class);
						indexTable.setCategoryNames(categoryNames);
						EnumMap<NameCategory, HashMap<String, Integer>> catIndexToIndex = new EnumMap<>(NameCategory.class);
						indexTable.setCategoryIndices(catIndexToIndex);
						for (NameCategory e : NameCategory.values()) {
							HashSet<String> s = set.get(e);
							s.remove(null);
							// Each category's array order is its HashSet's iteration order and a
							// name's index is its position plus one, so 0 names nothing; names
							// stored as [Y, X] give Y 1 and X 2, and the enum cache writes the
							// same pairs.
							String[] strs = s.toArray(new String[s.size()]);
							categoryNames.put(e, strs);
							HashMap<String, Integer> strToIdx = new HashMap<>(strs.length);
							for (int idx = 1; idx <= strs.length; idx++) {
								strToIdx.put(strs[idx - 1], idx);
							}
							catIndexToIndex.put(e, strToIdx);
						}

					}
				); // Each part of index table
				t.stop("Write XDEF Header");
				return indexTable;
			}
		);

		// Tasks writing the placement section
		Stream<StreamTask> placementTasks = Stream.of(
		(os) -> { // main header
				// Wait until all the indexes have been written
				t.start("Write XDEF Placement",true);
				// get() blocks until the table exists; from here on the table is only read, so the
				// parallel chunk tasks share it.
				IndexTable indexTable = indexThread.get();
				Design local_design = design;
				PlacementMessages.PlacementHeader.Builder placementHeaderBuilder = PlacementMessages.PlacementHeader.newBuilder();
				placementHeaderBuilder.setMagic(0xDEAD0000);
				placementHeaderBuilder.setVersion(2);
				MessageWriter.writeMessage(os, placementHeaderBuilder.build());

				// message PlacementDataList {
				//	int siteCount
				//	SiteInst[siteCount] siteInsts
				// } message PlacementDataList end
				ArrayList<SiteInst> placedSiteInsts = null;
				ArrayList<Cell> lockedCells = new ArrayList<>();
				{
					// The top-level locked list combines locked cells of site-locked sites,
					// gathered by collectPlacedSiteInsts, with every locked, not locked-listed
					// cell of the placed sites; it is written after all site records.
					placedSiteInsts = collectPlacedSiteInsts(local_design, lockedCells);
					lockedCells.addAll(placedSiteInsts
							.stream()
							.map(si -> si.getCells()
									.stream()
									.filter(c -> !c.isLockedListed() && c.isLocked())
									.collect(Collectors.toList()))
							.flatMap(List::stream)
							.collect(Collectors.toList()));

					{
						PlacementMessages.SiteCountMessage.Builder siteCountBuilder = PlacementMessages.SiteCountMessage.newBuilder();
						siteCountBuilder.setSiteCount(placedSiteInsts.size());
						MessageWriter.writeMessage(os, siteCountBuilder.build());
					}

					// Parallel writing needs a ByteBlockOutputStream because each chunk writes
					// into its own ByteBlock that is then appended; each chunk gets its own
					// builders and locked-cell list since these are mutated per record.
					if (ParallelismTools.getParallel() && os instanceof ByteBlockOutputStream) {
						int numTasks = (placedSiteInsts.size() + MAX_RECORDS_PER_PARALLEL_TASK - 1) / MAX_RECORDS_PER_PARALLEL_TASK;
						Deque<Future<ByteBlock>> siTasks = new ArrayDeque<>(numTasks);

						for (int i = 0; i < placedSiteInsts.size(); i += MAX_RECORDS_PER_PARALLEL_TASK) {
							final List<SiteInst> siteInsts = placedSiteInsts.subList(i, Math.min(i + MAX_RECORDS_PER_PARALLEL_TASK, placedSiteInsts.size()));
							Future<ByteBlock> f = ParallelismTools.submit(() -> {
								return ByteBlockOutputStream.collect(chunkOs -> {
									ArrayList<Cell> chunkLockedCells = new ArrayList<>();
									PlacementMessages.SiteInstRecord.Builder siteBuilder = PlacementMessages.SiteInstRecord.newBuilder();
									PlacementMessages.ElementRecord.Builder elementBuilder = PlacementMessages.ElementRecord.newBuilder();
									PlacementMessages.InstTermRecord.Builder pinBuilder = PlacementMessages.InstTermRecord.newBuilder();
									PlacementMessages.PipRecord.Builder pipBuilder = PlacementMessages.PipRecord.newBuilder();
									PlacementMessages.CellRecord.Builder cellRecordBuilder = PlacementMessages.CellRecord.newBuilder();
									siteInsts.forEach(si -> {
										writeSiteInst(chunkOs, indexTable, false, si,
												chunkLockedCells, siteBuilder, elementBuilder, pinBuilder,
												pipBuilder, cellRecordBuilder);
									});
								});
							});
							siTasks.add(f);
						}

						ByteBlockOutputStream pos = (ByteBlockOutputStream) os;
						// The deque holds the chunk futures in site order, and each block returned
						// by joinFirst is appended to the stream.
						while (!siTasks.isEmpty()) {
							try {
								ByteBlock w = ParallelismTools.joinFirst(siTasks);
								pos.append(w);
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
					} else {
						// The sequential path reuses one builder set and one scratch list for all
						// sites; writeSiteInst clears them after each use.
						ArrayList<Cell> siLockedCells = new ArrayList<>();
						PlacementMessages.SiteInstRecord.Builder siteBuilder = PlacementMessages.SiteInstRecord.newBuilder();
						PlacementMessages.ElementRecord.Builder elementBuilder = PlacementMessages.ElementRecord.newBuilder();
						PlacementMessages.InstTermRecord.Builder pinBuilder = PlacementMessages.InstTermRecord.newBuilder();
						PlacementMessages.PipRecord.Builder pipBuilder = PlacementMessages.PipRecord.newBuilder();
						PlacementMessages.CellRecord.Builder cellRecordBuilder = PlacementMessages.CellRecord.newBuilder();
						placedSiteInsts.forEach(si -> {
							writeSiteInst(os, indexTable, false, si,
									siLockedCells, siteBuilder, elementBuilder, pinBuilder, pipBuilder,
									cellRecordBuilder);
						});
					}
				}

				MessageWriter.writeFixedInt(os, 0xDEADDDDD); // int 0xDEADDDDD
				// The locked list carries both a count and a closing record with an empty site
				// name.
				MessageWriter.writeVarInt(os, lockedCells.size()); // int sizePseudoArray
				{
					PlacementMessages.LockedCellRecord.Builder cellRecordBuilder = PlacementMessages.LockedCellRecord.newBuilder();
					for (Cell c : lockedCells) {
						ByteString siteName = ByteString.copyFromUtf8(c.getSiteInst().getSiteName());
						cellRecordBuilder.clear();
						cellRecordBuilder
						.setBelFixed(c.isBELFixed())
						.setSiteLocked(c.getSiteInst().isSiteLocked())
						.setSiteName(siteName);
						// A cell with a null BEL writes only that flag; otherwise the site type is
						// the blocked alternative when one is set, else the site instance's own
						// type.
						if (c.isNullBEL()) {
							cellRecordBuilder.setNullBel(true);
						} else {
							SiteTypeEnum siteTypeEnum = c.getSiteInst().getSiteTypeEnum();
							if (c.getAltBlockedSiteType() != null) {
								siteTypeEnum = c.getAltBlockedSiteType();
							}
							cellRecordBuilder.setSiteType(indexTable.indexOf(NameCategory.SiteType, siteTypeEnum.toString()));
							cellRecordBuilder.setElement(indexTable.indexOf(NameCategory.Element, c.getBEL().getName()));
						}
						MessageWriter.writeMessage(os, cellRecordBuilder.build());
					}
					// End of cell list
					cellRecordBuilder = PlacementMessages.LockedCellRecord.newBuilder();
					cellRecordBuilder.setSiteName(ByteString.EMPTY);
					MessageWriter.writeMessage(os, cellRecordBuilder.build());
				}

				MessageWriter.writeFixedInt(os, 0xDEADEEEE); // int 0xDEADEEEE
				MessageWriter.writeVarLong(os, 0L); // long internalDesignPlacementInfoFlags

				// message PlacementFooter start {
				//	 ByteString trailer = new byte[0];
				// } message PlacementFooter end
				PlacementMessages.PlacementFooter.Builder placementFooterBuilder = PlacementMessages.PlacementFooter.newBuilder();
				placementFooterBuilder.setTrailer(ByteString.EMPTY);
				MessageWriter.writeMessage(os, placementFooterBuilder.build());
				t.stop("Write XDEF Placement");
			},
			(os) -> {
				// Wait until all the indexes have been written
				IndexTable indexTable = indexThread.get();
				Design local_design = design;
				XdefMessages.DesignDataHeader.Builder dataHeaderBuilder = XdefMessages.DesignDataHeader.newBuilder();
				// The version decides whether the V5 and V6 lists below are written; with no
				// header it defaults to 4, which writes neither.
				dataHeaderBuilder.setVersion(local_design.getHeader() != null ? local_design.getHeader().getVersion().intValue() : 4);
				dataHeaderBuilder.setMagic(local_design.getHeader() != null ? local_design.getHeader().getMagic().intValue() : 0xDEADCCCC);
				dataHeaderBuilder.setLocked(false);
				dataHeaderBuilder.setValid(true);
				MessageWriter.writeMessage(os, dataHeaderBuilder.build());
				if (local_design.getTileWires() != null) {
					XdefMessages.TileWireRecord.Builder tileWireBuilder = XdefMessages.TileWireRecord.newBuilder();
					for (TileWire twire : local_design.getTileWires()) {
						// Tile and wire indices are written 1-based, 0 means none
						tileWireBuilder.setTileIndex(twire.a() == null ? 0 : indexTable.indexOf(NameCategory.Tile, twire.a().getName()) + 1);
						String wireName = twire.b();
						tileWireBuilder.setWireIndex(wireName == null ? 0 : indexTable.indexOf(NameCategory.Wire, wireName) + 1);
						tileWireBuilder.setPrimaryFlag(twire.a_6());
						tileWireBuilder.setSecondaryFlag(twire.b_2());
						// c_3() selects the record shape: a terminal writes only its name from
						// d(), otherwise d() is the pin name and the record also carries the cell
						// index and type.
						if (twire.c_3()) {
							tileWireBuilder.setTerminalName(ByteString.copyFromUtf8(twire.d()));
							tileWireBuilder.setRecordType(XdefMessages.TileWireRecord.RecordType.Terminal);
						} else {
							tileWireBuilder.setCellIndex(indexTable.instanceIndices().get(twire.c()));
							tileWireBuilder.setPinName(ByteString.copyFromUtf8(twire.d()));
							tileWireBuilder.setCellType(indexTable.indexOf(NameCategory.LibCellType, twire.e()));
							tileWireBuilder.setRecordType(XdefMessages.TileWireRecord.RecordType.InstTerm);
						}
						MessageWriter.writeMessage(os, tileWireBuilder.build());
						tileWireBuilder.clear();
					}
				}
				// The tile-wire list has no count; a reader stops at this NoMoreData record, which
				// is written even when getTileWires() returns null.
				XdefMessages.TileWireRecord.Builder tileWireEnd = XdefMessages.TileWireRecord.newBuilder();
				tileWireEnd.setRecordType(XdefMessages.TileWireRecord.RecordType.NoMoreData);
				MessageWriter.writeMessage(os, tileWireEnd.build());

				MessageWriter.writeFixedInt(os, 0xDEADDDDD); // int 0xDEADDDDD
				XdefMessages.NameList.Builder nameListBuilder = XdefMessages.NameList.newBuilder();
				// An empty instance-name list is signalled by the empty flag rather than by a list
				// with no entries.
				if (local_design.getInstanceNames().size() != 0) {
					XdefMessages.NameList.NameEntry.Builder nameBuilder = XdefMessages.NameList.NameEntry.newBuilder();
					for (String name : local_design.getInstanceNames()) {
						nameBuilder.setIndex(indexTable.instanceIndices().get(name));
						nameBuilder.setName(ByteString.copyFromUtf8(name));
						nameListBuilder.addEntry(nameBuilder.build());
						nameBuilder.clear();
					}
				} else {
					nameListBuilder.setEmpty(true);
				}
				MessageWriter.writeMessage(os, nameListBuilder.build());

				MessageWriter.writeFixedInt(os, 0xDEADEEEE); // int 0xDEADEEEE
				XdefMessages.InstTermEntry.Builder instTermBuilder = XdefMessages.InstTermEntry.newBuilder();
				for (InstTerm it : local_design.getInstTerms()) {
					instTermBuilder.setPinName(ByteString.copyFromUtf8(it.a()));
					instTermBuilder.setCellIndex(indexTable.instanceIndices().get(it.b()));
					instTermBuilder.setCellType(indexTable.indexOf(NameCategory.LibCellType, it.c()));
					instTermBuilder.setFixed(it.a_3());
					instTermBuilder.setRecordType(XdefMessages.InstTermEntry.RecordType.InstTerm);
					MessageWriter.writeMessage(os, instTermBuilder.build());
					instTermBuilder.clear();
				}
				// Because the builder was cleared after the last record, the terminator carries
				// only its record type.
				instTermBuilder.setRecordType(XdefMessages.InstTermEntry.RecordType.NoMoreData);
				MessageWriter.writeMessage(os, instTermBuilder.build());
				instTermBuilder.clear();

				// Later format versions append further record lists
				if (dataHeaderBuilder.getVersion() >= 5) {
					MessageWriter.writeFixedInt(os, 0xDEADFFFF); // int 0xDEADFFFF
					XdefMessages.V5PinEntry.Builder v5Builder = XdefMessages.V5PinEntry.newBuilder();
					for (V5PinEntry entry : local_design.getV5PinEntries()) {
						v5Builder.setPinName(ByteString.copyFromUtf8(entry.a()));
						v5Builder.setCellIndex(indexTable.instanceIndices().get(entry.b()));
						v5Builder.setCellType(indexTable.indexOf(NameCategory.LibCellType, entry.c()));
						v5Builder.setFixed(entry.a_3());
						v5Builder.setRecordType(XdefMessages.V5PinEntry.RecordType.InstTerm);
						MessageWriter.writeMessage(os, v5Builder.build());
						v5Builder.clear();
					}
					v5Builder.setRecordType(XdefMessages.V5PinEntry.RecordType.NoMoreData);
					MessageWriter.writeMessage(os, v5Builder.build());
					v5Builder.clear();
				}
				if (dataHeaderBuilder.getVersion() >= 6) {
					MessageWriter.writeFixedInt(os, 0xDEADBBBB); // int 0xDEADBBBB
					XdefMessages.V6PinEntry.Builder v6Builder = XdefMessages.V6PinEntry.newBuilder();
					for (V6PinEntry entry : local_design.getV6PinEntries()) {
						v6Builder.setPinName(ByteString.copyFromUtf8(entry.c()));
						v6Builder.setCellIndex(indexTable.instanceIndices().get(entry.a()));
						v6Builder.setCellType(indexTable.indexOf(NameCategory.LibCellType, entry.b()));
						v6Builder.setRecordType(XdefMessages.V6PinEntry.RecordType.InstTerm);
						MessageWriter.writeMessage(os, v6Builder.build());
						v6Builder.clear();
					}
					v6Builder.setRecordType(XdefMessages.V6PinEntry.RecordType.NoMoreData);
					MessageWriter.writeMessage(os, v6Builder.build());
					v6Builder.clear();
				}
			},
			(os) -> {
				// Wait until all the indexes have been written
				IndexTable indexTable = indexThread.get();
				XdefMessages.XdefRoutingHeader.Builder routingHeaderBuilder = XdefMessages.XdefRoutingHeader.newBuilder();
				routingHeaderBuilder.setMagic(0xDEADEEEE);
				routingHeaderBuilder.setVersion(4);
				routingHeaderBuilder.setRoutingFlag(true);
				Map<TypedTile, ArrayList<ElementSite>> tileElements = design.getTileElements();
				// tileCount is the full map size, while the loop writes one XdefTileElementList
				// and one entry per element for each tile whose element list is not null.
				routingHeaderBuilder.setTileCount(tileElements.size());
				MessageWriter.writeMessage(os, routingHeaderBuilder.build());
				XdefMessages.XdefTileElementList.Builder tileElementBuilder = XdefMessages.XdefTileElementList.newBuilder();
				for (Map.Entry<TypedTile, ArrayList<ElementSite>> entry : tileElements.entrySet()) {
					if (entry.getValue() == null)
						continue;
					tileElementBuilder.setTypeIndex(entry.getKey().a_3());
					tileElementBuilder.setTileIndex(indexTable.indexOf(NameCategory.Tile, entry.getKey().a().getName()) + 1);
					ArrayList<ElementSite> elements = entry.getValue();
					tileElementBuilder.setElementCount(elements == null ? 0 : elements.size());
					MessageWriter.writeMessage(os, tileElementBuilder.build());
					tileElementBuilder.clear();
					XdefMessages.XdefElementSiteEntry.Builder elementSiteBuilder = XdefMessages.XdefElementSiteEntry.newBuilder();
					for (ElementSite es : elements) {
						elementSiteBuilder.setElementIndex(indexTable.indexOf(NameCategory.Element, es.a_3().getName()) + 1);
						elementSiteBuilder.setSiteIndex(indexTable.indexOf(NameCategory.Site, es.a().getName()) + 1);
						MessageWriter.writeMessage(os, elementSiteBuilder.build());
						elementSiteBuilder.clear();
					}
				}
			}
		);

		// The routing section is text written with writeInt and writeString: a version, a
		// dictionary of every tile type with its wire names, END_HEADER, then routed signal nets
		// followed by static nets. It does not use the index table, so it is submitted before the
		// index build starts.
		Stream<StreamTask> routingTasks = Stream.<StreamTask>of(os -> {
			t.start("Write XDEF Routing",true);
			Design local_design = design;
			// Setting the routing flag changes the header written later, which is produced only
			// after all tasks have joined.
			local_design.getHeader().setRouting(true);
			// Start of routing
			Device device = local_design.getDevice();
			// Routing tile dictionary
			int xdefVersion = 3;
			writeInt(os, xdefVersion);
			writeInt(os, device.getTileTypes().length);
			for (TileType tt : device.getTileTypes()) {
				writeString(os, tt.getTileTypeEnum().toString());
				int wires = tt.getWireCount();
				writeInt(os, wires);
				for (int w = 0; w < wires; w++) {
					String wire = tt.getWireName(w);
					writeString(os, wire);
				}
			}
			writeString(os, "END_HEADER");

			// GLOBAL_USEDNET and nets without PIPs are left out; partitioningBy always yields both
			// keys, so the two get calls below never return null.
			Map<Boolean, List<Net>> nets = local_design.getNets()
					.stream()
					.filter(n -> !n.getName().equals("GLOBAL_USEDNET") && n.hasPIPs())
					.collect(Collectors.partitioningBy(n -> n.isStaticNet()));

			// Routed non static nets
			List<Net> routedNetList = nets.get(false);
			int numNets = routedNetList.size();
			writeInt(os, numNets);
			boolean isFirst = true;
			// The pair 0 1 precedes the first net written; with no routed nets it is written
			// before the static nets instead, so it appears once whenever any net exists.
			if (numNets > 0) {
				writeInt(os, 0);
				writeInt(os, 1);
			}
			if (!routedNetList.isEmpty()) {
				// first net requires additional information
				Net firstNet = routedNetList.get(0);
				// The first net is written on this thread with isFirst true before any chunk
				// starts, so its extra fields always come first.
				writeNet(os, firstNet, true, local_design);
				isFirst = false;

				if (ParallelismTools.getParallel() && os instanceof ByteBlockOutputStream) {
					Deque<Future<ByteBlock>> netTasks = new ArrayDeque<>();

					// First net was already written, start on second one
					for (int i = 1; i < routedNetList.size(); i += 2048) {
						// Remaining nets are split into chunks of 2048 starting at index 1; 5000
						// nets give chunks covering 1–2048, 2049–4096 and 4097–4999.
						final List<Net> nets2 = routedNetList.subList(i, Math.min(i + 2048, routedNetList.size()));
						Future<ByteBlock> f = ParallelismTools.submit(() -> {
							return ByteBlockOutputStream.collect(chunkOs -> {
								nets2.forEach(n2 -> {
									writeNet(chunkOs, n2, false, local_design);
								});
							});
						});
						netTasks.add(f);
					}

					ByteBlockOutputStream pos = (ByteBlockOutputStream) os;
					while (!netTasks.isEmpty()) {
						try {
							ByteBlock w = ParallelismTools.joinFirst(netTasks);
							pos.append(w);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				} else {
					routedNetList.stream()
					.skip(1)
					.forEach(n -> {
						// Write net
						writeNet(os, n, false, local_design);
					});
				}
			}
			List<Net> usedNetList = nets.get(true);
			int usedNetCount = usedNetList.size();
			writeInt(os, usedNetCount);
			if (numNets == 0 && usedNetCount > 0) {
				writeInt(os, 0);
				writeInt(os, 1);
			}
			// isFirst is still true here only when there were no routed nets, so the first static
			// net then takes the extra fields.
			for (Net n : usedNetList) {
				writeNet(os, n, isFirst, local_design);
				isFirst = false;
			}
			t.stop("Write XDEF Routing");
		});

		Stream<StreamTask> cacheTasks = Stream.of(
		os -> {
				t.start("Write XDEF Cache (1/3)",true);
				// Wait until all the indexes have been written
				IndexTable indexTable = indexThread.get();
				MessageWriter.writeFixedInt(os, 0xDEADAAAA); // int netNamesHeader
				// The count leaves out the three global nets; slot 0 is not in the map, so this
				// equals the number of names written from position 4.
				MessageWriter.writeFixedInt(os, indexTable.netIndices().size() - 3); // int netNamesSize
				List<String> names = indexTable.netNames();

				if (ParallelismTools.getParallel() && os instanceof ByteBlockOutputStream) {
					// Chunks of 8192 names start at list position 4 and each numbers its entries
					// from its own start, so indices match positions; 20004 list entries give 3
					// chunks starting at 4, 8196 and 16388.
					int numTasks = (names.size() - 4 + 8192 - 1) / 8192;
					Deque<Future<ByteBlock>> streamTasks = new ArrayDeque<>(numTasks);

					for (int i = 4; i < names.size(); i += 8192) {
						final List<String> subList = names.subList(i, Math.min(i + 8192, names.size()));
						final int[] numIndices = {i};
						Future<ByteBlock> f = ParallelismTools.submit(() -> {
							return ByteBlockOutputStream.collect(chunkOs -> {
								CacheMessages.CacheStringEntry.Builder stringBuilder = CacheMessages.CacheStringEntry.newBuilder();
								subList.forEach(e -> {
									writeIndexedString(chunkOs, numIndices[0]++, e, stringBuilder);
								});
							});
						});
						streamTasks.add(f);
					}
					ByteBlockOutputStream pos = (ByteBlockOutputStream) os;
					while (!streamTasks.isEmpty()) {
						try {
							ByteBlock w = ParallelismTools.joinFirst(streamTasks);
							pos.append(w);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				} else {
					// The sequential path skips the four reserved slots and numbers names from 4
					// in list order.
					int[] numIndices = {4};
					CacheMessages.CacheStringEntry.Builder stringBuilder = CacheMessages.CacheStringEntry.newBuilder();
					names.stream()
					.skip(numIndices[0])
					.forEach(s -> {
						writeIndexedString(os, numIndices[0]++, s, stringBuilder);
					});
				}
				t.stop("Write XDEF Cache (1/3)");
			},

			// Write instance list
			(os) -> {
				t.start("Write XDEF Cache (2/3)",true);
				// Wait until all the indexes have been written
				IndexTable indexTable = indexThread.get();
				MessageWriter.writeFixedInt(os, 0xDEADBBBB); // int instanceListHeader
				// The count is the map size, while entries are written from list position 4 with
				// index equal to position; the check below throws if list and map sizes disagree.
				int instanceListSize = indexTable.instanceIndices().size();
				MessageWriter.writeFixedInt(os, instanceListSize); // int instanceListSize
				int idx = 4;
				{
					CacheMessages.CacheStringEntry.Builder stringBuilder = CacheMessages.CacheStringEntry.newBuilder();
					for (String s : indexTable.instanceNames().subList(4, indexTable.instanceNames().size())) {
						stringBuilder.setString(ByteString.copyFromUtf8(s));
						stringBuilder.setIndex(idx++);
						MessageWriter.writeMessage(os, stringBuilder.build());
						stringBuilder.clear();
					}
				}
				idx -= 4;
				if (instanceListSize != idx) {
					throw new RuntimeException("ERROR: Mismatch on number of instances written to cache! " + instanceListSize + " " + idx);
				}
				t.stop("Write XDEF Cache (2/3)");
			},

			// Write enum list
			(os) -> {
				t.start("Write XDEF Cache (3/3)",true);
				// Wait until all the indexes have been written
				IndexTable indexTable = indexThread.get();
				CacheMessages.CacheHeader.Builder cacheHeaderBuilder = CacheMessages.CacheHeader.newBuilder();
				cacheHeaderBuilder.setMagic(0xDEAD1111);
				cacheHeaderBuilder.setCopyright(ByteString.copyFromUtf8(
						"Ellarel Device Cache, Copyright 2014 All rights reserved."));
				cacheHeaderBuilder.setVersion(2);
				MessageWriter.writeMessage(os, cacheHeaderBuilder.build());
				CacheMessages.CacheTypeTable.Builder cacheTypeTableBuilder = CacheMessages.CacheTypeTable.newBuilder();
				CacheMessages.CacheTypeEntry.Builder cacheTypeEntryBuilder = CacheMessages.CacheTypeEntry.newBuilder();
				// Each category writes a table header with its name count, then one entry per name
				// with index i+1, matching the 1-based numbering built with the category maps.
				for (Map.Entry<NameCategory, String[]> e : indexTable.categoryNames().entrySet()) {
					NameCategory nc = e.getKey();
					String[] names = e.getValue();
					cacheTypeTableBuilder.setTypeName(ByteString.copyFromUtf8(nc.toString()));
					cacheTypeTableBuilder.setCount(names.length);
					MessageWriter.writeMessage(os, cacheTypeTableBuilder.build());
					cacheTypeTableBuilder.clear();

					for (int i = 0; i < names.length; i++) {
						String name = names[i];
						cacheTypeEntryBuilder.setIndex(i + 1);
						cacheTypeEntryBuilder.setName(ByteString.copyFromUtf8(name));
						MessageWriter.writeMessage(os, cacheTypeEntryBuilder.build());
						cacheTypeEntryBuilder.clear();
					}
				}
				os.close();
				t.stop("Write XDEF Cache (3/3)");
			}
		);

		// Submit each StreamTask and collect the futures
		Function<Stream<StreamTask>, List<Future<ByteBlock>>> convertTasks = stream -> {
			// Each StreamTask becomes a submitted task that collects its writes into a ByteBlock;
			// checked exceptions are rethrown as RuntimeException and surface when the future is
			// read.
			return stream.map(t2 -> {
				Future<ByteBlock> f = ParallelismTools.submit(() -> ByteBlockOutputStream.collect((os) -> {
					try {
						t2.run(os);
					} catch (IOException | ExecutionException | InterruptedException e) {
						throw new RuntimeException(e);
					}

				}));
				return f;
			}).collect(Collectors.toList());
		};
		// The routing task is submitted first because it needs no index table and can overlap the
		// index build.
		List<Future<ByteBlock>> routingFuture = convertTasks.apply(routingTasks);

		// Start header index thread
		indexThread.run();

		// indexThread.run() has already been called before the placement and cache tasks are
		// submitted, and each of those tasks still calls get() before reading the table.
		List<Future<ByteBlock>> placementFutures = convertTasks.apply(placementTasks);
		// The routing block is added to the placement group so it follows the three placement
		// sections in the output.
		placementFutures.add(routingFuture.get(0));
		List<Future<ByteBlock>> cacheFutures = convertTasks.apply(cacheTasks);
		List<Future<ByteBlock>> allFutures = new ArrayList<>();
		allFutures.addAll(placementFutures);
		allFutures.addAll(cacheFutures);
		// The header must wait for this join because its offsets depend on the block lengths and
		// the routing task sets the header's routing flag.
		ParallelismTools.join(allFutures);

		// Combine the results of each group in order
		Function<List<Future<ByteBlock>>, ByteBlock> concatAll = (list) -> {
			// Blocks are concatenated in list order, not completion order; Optional.get never
			// throws here because both lists are non-empty.
			return list.stream().map(ParallelismTools::get).reduce(ByteBlock::concat).get();
		};
		ByteBlock placementAndRouting = concatAll.apply(placementFutures);
		ByteBlock cache = concatAll.apply(cacheFutures);
		try {
			t.start("Write XDEF Finalizing",true);
			// Now we can get the offsets to write the header correctly
			long headerSize;
			try {
				// The first header pass goes to a counting stream backed by a null stream, only to
				// learn the header length.
				CountingOutputStream cos = new CountingOutputStream(new NullOutputStream());
				try {
					XdefWriter.writeDesignHeader(cos, design);
				} finally {
					cos.close();
				}
				headerSize = cos.getBytesWritten();
				// Offsets are byte positions in the final block: routingOffset is where the cache
				// begins and endOffset is the total length; a 120-byte header, 5000 bytes of
				// placement and routing and 800 bytes of cache give 5120 and 5920.
				long routingOffset = headerSize + placementAndRouting.length;
				long endOffset = routingOffset + cache.length;
				design.getHeader().setRoutingOffset(routingOffset);
				design.getHeader().setEndOffset(endOffset);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			// Write out design header
			ByteBlock header = ByteBlockOutputStream.collect((os) -> {
				XdefWriter.writeDesignHeader(os, design);
			});
			// The second pass carries the new offsets; the assert checks it still has the measured
			// length from which those offsets were derived.
			assert (header.length == headerSize);
			// The result is the header, then placement with routing, then the cache.
			return Stream.of(header, placementAndRouting, cache).reduce(ByteBlock::concat).get();
		}
		finally {
			t.stop("Write XDEF Finalizing");
		}
	}

	// Maps each SLICE output pin to its paired output pin, in both directions
	private static final HashMap<String, String> muxPinMap = new HashMap<>();
	static {
		// For A to D this loop pairs A with AMUX, but the next loop maps AMUX to A_O, so lookups
		// give A→AMUX, A_O→AMUX and AMUX→A_O.
		for (String s : new String[] { "A", "B", "C", "D" }) {
			muxPinMap.put(s, s + "MUX");
			muxPinMap.put(s + "MUX", s);
		}
		for (String s : new String[] { "A", "B", "C", "D", "E", "F", "G", "H" }) {
			muxPinMap.put(s + "_O", s + "MUX");
			muxPinMap.put(s + "MUX", s + "_O");
		}
		// COUT maps to HMUX in one direction only; HMUX itself still maps to H_O.
		muxPinMap.put("COUT", "HMUX");
	}
}
