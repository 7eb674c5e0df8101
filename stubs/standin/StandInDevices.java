/*
 * STAND-IN for the vendor's device database, which cannot be had here. It writes tiny made-up
 * devices, named after parts that Device names (PYNQ_Z1's xc7z020, KCU105's xcku040), in exactly
 * the format that Device.getDevice and DeviceReader read. None of the data is real.
 */
package standin;

import com.esotericsoftware.kryo.io.Output;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;
import com.ellarel.rapidwright.util.FileTools;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the stand-in devices into {@code <path>/data/devices}. Each is a grid of 4 rows and 8
 * columns: LIOB33, INT_L, CLBLL_L, INT_R, CLBLM_R, NULL, URAM_URAM_FT (URAM_URAM_DELAY_FT on the
 * top row) and NULL. Routing nodes join the CLB site pins to the INT tiles beside them, and
 * EE2BEG0 of INT_L to EE2END0 of INT_R two columns east; that end is an uncommon wire, found
 * through the wire-to-node cache. Clock regions are 2 x 2; X1Y0 has no tile codes. xcku040 has
 * two SLRs, the northern one the master and first in configuration order.
 */
public class StandInDevices {

    static final int ROWS = 4;
    static final int COLUMNS = 8;
    static final String[] STRS = {"NULL", "INT_L", "INT_R", "CLBLL_L", "CLBLM_R", "LIOB33",
        "URAM_URAM_FT", "URAM_URAM_DELAY_FT", "SLICE", "IOB"};
    static final String[] INT_WIRES = {"LOGIC_OUTS0", "LOGIC_OUTS1", "EE2BEG0", "EE2END0", "IMUX0",
        "IMUX1", "VCC_WIRE"};
    /** Tile type index of each column; column 6 is URAM_URAM_DELAY_FT on row 0. */
    static final int[] COLUMN_TYPES = {5, 1, 3, 2, 4, 0, 6, 0};

    /**
     * Writes the stand-in devices that are not there yet.
     * @param args The installation folder; without it, FileTools.getRapidWrightPath().
     */
    public static void main(String[] args) {
        String path = args.length > 0 ? args[0] : FileTools.getRapidWrightPath();
        for (String device : new String[] {"xc7z020", "xcku040"}) {
            Part part = PartNameTools.getPart(device);
            if (!new File(path, FileTools.getDeviceResourceName(part)).exists()) {
                write(path, part);
                System.out.println("Wrote stand-in device " + device + " under " + path);
            }
        }
    }

    /**
     * Writes all stand-in devices, replacing those there.
     * @param path The installation folder.
     */
    public static void writeAll(String path) {
        write(path, PartNameTools.getPart("xc7z020"));
        write(path, PartNameTools.getPart("xcku040"));
    }

    static int pack(int rowOffset, int columnOffset, int wire) {
        return (rowOffset << 24) | ((columnOffset & 0xFF) << 16) | wire;
    }

    static void writeStrings(Output out, String... strs) {
        out.writeInt(strs.length);
        for (String s : strs) {
            out.writeString(s);
        }
    }

    static void writeSiteType(Output out, String name, String... furtherNets) {
        out.writeString(name);
        writeStrings(out, "A1", "A", "AMUX", "AQ");
        out.writeInt(2);
        out.writeString("A6LUT");
        writeStrings(out, "A1", "A2", "O6");
        out.writeString("AFF");
        writeStrings(out, "D", "CK", "Q");
        out.writeInt(2);
        for (String bel : new String[] {"AFFMUX", "AOUTMUX"}) {
            out.writeString(bel);
            out.writeString("O6");
            out.writeString("OUT");
        }
        writeStrings(out, "A1", "A", "AMUX", "AQ", "O6");
        writeStrings(out, furtherNets);
    }

    static void writeTileType(Output out, String name, int wireInfo, String[] wires, int[] siteTypes) {
        out.writeString(name);
        out.writeInt(wireInfo);
        writeStrings(out, wires);
        out.writeInt(siteTypes.length);
        for (int s = 0; s < siteTypes.length; s++) {
            out.writeInt(siteTypes[s]);
            int pins = siteTypes[s] == 2 ? 2 : 4;
            for (int p = 0; p < pins; p++) {
                out.writeInt(s * pins + p);
            }
        }
    }

    static void writeWireInfo(Output out, int[][] entries) {
        out.writeInt(entries.length);
        for (int[] e : entries) {
            out.writeInt(e[0]);
            out.writeInt(e[1]);
        }
    }

    static int clockRegionRow(int row) {
        return row >= ROWS / 2 ? 0 : 1;
    }

    static int clockRegionColumn(int column) {
        return column >= COLUMNS / 2 ? 1 : 0;
    }

    static void write(String path, Part part) {
        boolean twoSLRs = part.getDevice().equals("xcku040");
        Output out = FileTools.getKryoOutputStream(path + File.separator + FileTools.getDeviceResourceName(part));
        out.writeString(Device.DEVICE_FILE_VERSION);
        out.writeString(part.getDevice());
        out.writeInt(ROWS);
        out.writeInt(COLUMNS);
        out.writeBoolean(true);

        // Tile graph: entry 0 unused, then the node templates
        int[][] nodes = {
            {pack(0, 0, 1), pack(0, -1, 0)}, // 1: CLBLL_L A -> INT_L LOGIC_OUTS0
            {pack(0, 0, 2), pack(0, -1, 1)}, // 2: CLBLL_L AMUX -> INT_L LOGIC_OUTS1
            {pack(0, 0, 4), pack(0, 1, 0)},  // 3: INT_L IMUX0 -> CLBLL_L A1
            {pack(0, 0, 5), pack(0, 1, 4)},  // 4: INT_L IMUX1 -> CLBLL_LL_A1
            {pack(0, 0, 1), pack(0, -1, 0)}, // 5: CLBLM_R M_A -> INT_R LOGIC_OUTS0
            {pack(0, 0, 2), pack(0, -1, 1)}, // 6: CLBLM_R M_AMUX -> INT_R LOGIC_OUTS1
            {pack(0, 0, 4), pack(0, 1, 0)},  // 7: INT_R IMUX0 -> CLBLM_M_A1
            {pack(0, 0, 5), pack(0, 1, 4)},  // 8: INT_R IMUX1 -> CLBLM_L_A1
            {pack(0, 0, 2), pack(0, 2, 3)},  // 9: INT_L EE2BEG0 -> INT_R EE2END0 (uncommon)
        };
        out.writeInt(nodes.length + 1);
        for (int[] n : nodes) {
            out.writeInt(n.length);
            out.writeInts(n, 0, n.length);
        }

        // Wire infos: INT_L, INT_R, CLBLL_L, CLBLM_R; {connection index, child index} per wire
        out.writeInt(4);
        writeWireInfo(out, new int[][] {{1, 1}, {2, 1}, {9, 0}, {0, 0}, {3, 0}, {4, 0}, {0, 0}});
        writeWireInfo(out, new int[][] {{5, 1}, {6, 1}, {0, 0}, {0, 0}, {7, 0}, {8, 0}, {0, 0}});
        writeWireInfo(out, new int[][] {{3, 1}, {1, 0}, {2, 0}, {0, 0}, {4, 1}, {0, 0}, {0, 0}, {0, 0}});
        writeWireInfo(out, new int[][] {{7, 1}, {5, 0}, {6, 0}, {0, 0}, {8, 1}, {0, 0}, {0, 0}, {0, 0}});

        // Site types: SLICEL, SLICEM, IOB33
        out.writeInt(3);
        writeSiteType(out, "SLICEL", "CLK");
        writeSiteType(out, "SLICEM", "CLK", "WE");
        out.writeString("IOB33");
        writeStrings(out, "I", "O");
        out.writeInt(2);
        out.writeString("PAD");
        writeStrings(out, "PAD");
        out.writeString("OUTBUF");
        writeStrings(out, "IN", "OUT");
        out.writeInt(0);
        writeStrings(out, "PAD", "I", "O");
        writeStrings(out);

        // Tile types, in the order of STRS
        String[] none = {};
        out.writeInt(8);
        writeTileType(out, "NULL", -1, none, new int[0]);
        writeTileType(out, "INT_L", 0, INT_WIRES, new int[0]);
        writeTileType(out, "INT_R", 1, INT_WIRES, new int[0]);
        writeTileType(out, "CLBLL_L", 2, new String[] {"CLBLL_L_A1", "CLBLL_L_A", "CLBLL_L_AMUX",
            "CLBLL_L_AQ", "CLBLL_LL_A1", "CLBLL_LL_A", "CLBLL_LL_AMUX", "CLBLL_LL_AQ"}, new int[] {0, 0});
        writeTileType(out, "CLBLM_R", 3, new String[] {"CLBLM_M_A1", "CLBLM_M_A", "CLBLM_M_AMUX",
            "CLBLM_M_AQ", "CLBLM_L_A1", "CLBLM_L_A", "CLBLM_L_AMUX", "CLBLM_L_AQ"}, new int[] {1, 0});
        writeTileType(out, "LIOB33", -1, new String[] {"LIOB33_I", "LIOB33_O"}, new int[] {2});
        writeTileType(out, "URAM_URAM_FT", -1, none, new int[0]);
        writeTileType(out, "URAM_URAM_DELAY_FT", -1, none, new int[0]);

        // Tiles, row by row
        writeStrings(out, STRS);
        int[][] types = new int[ROWS][COLUMNS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                int type = (c == 6 && r == 0) ? 7 : COLUMN_TYPES[c];
                types[r][c] = type;
                out.writeInt(0x80000000 | type);
                out.writeInt(type);
                int crRow = clockRegionRow(r);
                int crCol = clockRegionColumn(c);
                boolean hasCode = !(crRow == 0 && crCol == 1);
                boolean hasWord = hasCode || twoSLRs;
                out.writeInt((hasWord ? 0x80000000 : 0) | (c << 16) | (ROWS - 1 - r));
                if (hasWord) {
                    int word = hasCode ? (1 << 30) | (crRow << 8) | crCol : 0;
                    if (twoSLRs) {
                        word |= (1 << 29) | ((r >= ROWS / 2 ? 0 : 1) << 16);
                    }
                    out.writeInt(word);
                }
            }
        }
        // Sites, in the same order: SLICE_X0/X1 in CLBLL_L, SLICE_X2/X3 in CLBLM_R, IOB_X0
        int siteId = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                int y = ROWS - 1 - r;
                if (types[r][c] == 5) {
                    out.writeInt(9);
                    out.writeInt(y);
                    out.writeInt(siteId++);
                } else if (types[r][c] == 3 || types[r][c] == 4) {
                    int firstX = types[r][c] == 3 ? 0 : 2;
                    for (int s = 0; s < 2; s++) {
                        out.writeInt(8);
                        out.writeInt(((firstX + s) << 16) | y);
                        out.writeInt(siteId++);
                    }
                }
            }
        }

        // Clock regions, 2 x 2: row 0 is the southern half, column 0 the western half
        out.writeInt(2);
        out.writeInt(2);
        for (int crRow = 0; crRow < 2; crRow++) {
            for (int crCol = 0; crCol < 2; crCol++) {
                int topRow = crRow == 0 ? ROWS / 2 : 0;
                int leftColumn = crCol * COLUMNS / 2;
                out.writeInt(topRow * COLUMNS + leftColumn);
                out.writeInt((topRow + ROWS / 2 - 1) * COLUMNS + leftColumn + COLUMNS / 2 - 1);
            }
        }

        // SLRs
        if (twoSLRs) {
            out.writeInt(2);
            writeSLR(out, ROWS / 2, ROWS - 1, false, 1);
            writeSLR(out, 0, ROWS / 2 - 1, true, 0);
        } else {
            out.writeInt(1);
            writeSLR(out, 0, ROWS - 1, true, 0);
        }

        // Packages: IOB_X0Y0..3 on pins A1..D4, K9 without a site, bank 35 with the four
        List<String> packages = twoSLRs ? Arrays.asList("ffva1156") : Arrays.asList("clg400", "clg484");
        String[] pins = {"A1", "B2", "C3", "D4", "K9"};
        out.writeInt(packages.size());
        for (int p = 0; p < packages.size(); p++) {
            out.writeString(packages.get(p));
            out.writeInt(p);
            writeStrings(out, pins);
            out.writeInt(pins.length);
            for (int i = 0; i < pins.length; i++) {
                out.writeString(pins[i]);
                boolean hasSite = i < 4;
                out.writeString(hasSite ? "IOB_X0Y" + i : "0");
                if (hasSite) {
                    out.writeString("PAD");
                }
                out.writeString(hasSite ? "IOB_X0Y" + i : "");
                out.writeString(hasSite ? "IO_L" + (i + 1) + "P_35" : "VCCO_0");
                out.writeString("");
                out.writeInt(i);
                out.writeInt(hasSite ? 35 : -1);
                out.writeInt(-1);
            }
            writeStrings(out);
            out.writeInt(1);
            out.writeString("35");
            out.writeString("HR");
            out.writeInt(0);
            writeStrings(out, Arrays.copyOf(pins, 4));
            writeStrings(out);
        }
        out.close();
    }

    static void writeSLR(Output out, int topRow, int bottomRow, boolean master, int configIndex) {
        out.writeInt(topRow * COLUMNS);
        out.writeInt(bottomRow * COLUMNS + COLUMNS - 1);
        out.writeInt(master ? 1 : 0);
        out.writeInt(configIndex);
    }
}
