package com.ellarel.rapidwright.device;

import com.esotericsoftware.kryo.io.Input;
import com.ellarel.rapidwright.util.FileTools;

/**
 * Reads the sections of a device file that {@link Device#getDevice(Part)} hands on. Ints are
 * kryo fixed ints, strings kryo strings, a string array a count then its strings. The sections:
 * <ul>
 * <li>tile graph: the entry count N (entry 0 unused), then for entries 1 to N-1 a length and the
 * packed wires (see {@link TileGraph});</li>
 * <li>wire infos: a count, then for each a wire count and per wire its connection index and
 * child index;</li>
 * <li>site types: a count, then for each its enum name, its pin names (string array), a BEL count
 * and per BEL its name and pin names (string array), a site PIP count and per site PIP its BEL,
 * input pin and output pin names, its site net names and its further site net names (string
 * arrays);</li>
 * <li>tile types: a count, then for each its enum name, its wire info index (-1 for none), its
 * wire names (string array), a site count and per site its site type index and, for each pin
 * of that site type, the tile wire that reaches it (-1 for none).</li>
 * </ul>
 * A tile record's raw word (flag bit cleared) indexes its name root in the string table; its
 * extra data holds X in bits 16 to 30 and Y in bits 0 to 15. A site name is its prefix in the
 * string table with X and Y packed the same way in its int data.
 */
public class DeviceReader {

    private DeviceReader() {
    }

    /**
     * Reads the tile graph section.
     * @param in The device file input.
     * @return The tile graph.
     */
    public static TileGraph readTileGraph(Input in) {
        // The count includes entry 0, which is not in the file, so only count minus 1 records
        // follow. A count of 0 makes the next line throw ArrayIndexOutOfBoundsException.
        int[][] connections = new int[in.readInt()][];
        // Entry 0 gets an empty array so that every entry of the graph is non-null.
        connections[0] = new int[0];
        for (int i = 1; i < connections.length; i++) {
            // Each record is its length and then that many packed ints. The length is read before
            // readInts runs.
            connections[i] = in.readInts(in.readInt());
        }
        return new TileGraph(connections);
    }

    /**
     * Reads the wire info section.
     * @param in The device file input.
     * @return The wire infos, by index.
     */
    public static WireInfo[] readWireInfos(Input in) {
        WireInfo[] infos = new WireInfo[in.readInt()];
        for (int i = 0; i < infos.length; i++) {
            // Each wire info lists its wire count, then the connection index and child index of
            // each wire in turn.
            int wires = in.readInt();
            int[] connectionIndices = new int[wires];
            int[] childIndices = new int[wires];
            for (int w = 0; w < wires; w++) {
                connectionIndices[w] = in.readInt();
                childIndices[w] = in.readInt();
            }
            infos[i] = new WireInfo(connectionIndices, childIndices);
        }
        return infos;
    }

    /**
     * Reads the site type section.
     * @param in The device file input.
     * @return The site types, by index; a type whose name has no enum gets a null enum.
     */
    public static SiteType[] readSiteTypes(Input in) {
        SiteType[] types = new SiteType[in.readInt()];
        for (int i = 0; i < types.length; i++) {
            String name = in.readString();
            SiteTypeEnum type = null;
            // A scan is used instead of valueOf, so an unknown name leaves the enum null instead
            // of throwing.
            for (SiteTypeEnum e : SiteTypeEnum.values()) {
                if (e.name().equals(name)) type = e;
            }
            String[] pinNames = FileTools.readStringArray(in);
            BEL[] bels = new BEL[in.readInt()];
            for (int b = 0; b < bels.length; b++) {
                String belName = in.readString();
                String[] belPinNames = FileTools.readStringArray(in);
                BELPin[] pins = new BELPin[belPinNames.length];
                for (int p = 0; p < pins.length; p++) {
                    pins[p] = new BELPin(belPinNames[p]);
                }
                bels[b] = new BEL(belName, pins);
            }
            SitePIP[] sitePIPs = new SitePIP[in.readInt()];
            for (int p = 0; p < sitePIPs.length; p++) {
                // Java evaluates arguments left to right, so the three reads are taken in file
                // order: BEL, input pin, then output pin.
                sitePIPs[p] = new SitePIP(in.readString(), in.readString(), in.readString());
            }
            // The first array read is the site net names and the second is the further site net
            // names. Left-to-right evaluation keeps them in that order.
            types[i] = new SiteType(type, pinNames, bels, sitePIPs,
                    FileTools.readStringArray(in), FileTools.readStringArray(in));
        }
        return types;
    }

    /**
     * Reads the tile type section.
     * @param in The device file input.
     * @param siteTypes The site types already read.
     * @return The tile types.
     */
    public static TileType[] readTileTypes(Input in, SiteType[] siteTypes) {
        TileType[] types = new TileType[in.readInt()];
        for (int i = 0; i < types.length; i++) {
            // Unlike site types, an unknown tile type name is not tolerated here: valueOf throws
            // IllegalArgumentException.
            TileTypeEnum type = TileTypeEnum.valueOf(in.readString());
            int wireInfoIndex = in.readInt();
            String[] wireNames = FileTools.readStringArray(in);
            SiteType[] tileSiteTypes = new SiteType[in.readInt()];
            int[][] sitePinWires = new int[tileSiteTypes.length][];
            for (int s = 0; s < tileSiteTypes.length; s++) {
                // The index refers to the site types already read, so that section must come first
                // and the index must be in range.
                tileSiteTypes[s] = siteTypes[in.readInt()];
                // The pin count of the site type decides how many wire ints follow. A value of -1
                // means no tile wire reaches that pin.
                sitePinWires[s] = in.readInts(tileSiteTypes[s].getPinNames().length);
            }
            types[i] = new TileType(type, wireInfoIndex, wireNames, tileSiteTypes, sitePinWires);
        }
        return types;
    }

    /**
     * Names a tile from its record.
     * @param raw The tile's raw word; its flag bit is cleared here.
     * @param t The tile to name.
     * @param strs The device file's string table.
     * @param extraData The tile's extra data, X and Y.
     */
    public static void readTileInto(int raw, Tile t, String[] strs, int extraData) {
        // Masking clears bit 31, the flag bit, before the index is used. X keeps only bits 16 to
        // 30. For example, extra data 0x00050003 gives X 5 and Y 3.
        t.setName(strs[raw & 0x7FFFFFFF], (extraData >>> 16) & 0x7FFF, extraData & 0xFFFF);
    }

    /**
     * Builds a site name.
     * @param strs The device file's string table.
     * @param offset The index of the name's prefix in the table.
     * @param intData X in the upper 16 bits, Y in the lower 16 bits.
     * @return The site name, e.g. SLICE_X0Y1.
     */
    public static String readName(String[] strs, int offset, int intData) {
        // Here X takes all 16 upper bits, unlike tiles. For example, a SLICE prefix with int data
        // 0x00000001 gives SLICE_X0Y1.
        return strs[offset] + "_X" + (intData >>> 16) + "Y" + (intData & 0xFFFF);
    }
}
