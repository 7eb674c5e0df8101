/*
 * Tests device loading and lookup against device files written into a temporary folder, which
 * becomes the installation folder through the RAPIDWRIGHT_PATH system property. Setup saves the
 * previous property and quiet flag, and restore puts them back. Each change of folder calls
 * Device.releaseDeviceReferences, so the next getDevice loads from the new folder instead of
 * returning a cached instance. The tests check tile, site, clock region, SLR, package and routing
 * lookups, including null for unknown names or coordinates outside the grid. They also check when
 * the wire-to-node cache file is kept or rebuilt, and how part names split into their fields.
 */
package com.ellarel.rapidwright.device;

import com.ellarel.rapidwright.util.FileTools;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInDevices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DeviceTest {

    /**
     * FileTools.getRapidWrightPath reads this system property before the environment variable, so
     * setting it here overrides any environment setting.
     */
    private static final String PATH_PROPERTY = "RAPIDWRIGHT_PATH";
    private static String folder;
    private static String oldPath;
    private static boolean oldQuiet;

    @BeforeAll
    static void writeDevices() throws IOException {
        folder = Files.createTempDirectory("device").toString();
        StandInDevices.writeAll(folder);
        oldPath = System.getProperty(PATH_PROPERTY);
        oldQuiet = Device.QUIET_MESSAGE;
        Device.QUIET_MESSAGE = true;
        System.setProperty(PATH_PROPERTY, folder);
        // Drops devices loaded under an earlier folder, so the first test loads from the new one.
        Device.releaseDeviceReferences();
    }

    @AfterAll
    static void restore() {
        // A null old path clears the property, so FileTools falls back to the environment variable
        // and then the working folder.
        usePath(oldPath);
        Device.QUIET_MESSAGE = oldQuiet;
    }

    private static void usePath(String path) {
        if (path == null) {
            System.clearProperty(PATH_PROPERTY);
        } else {
            System.setProperty(PATH_PROPERTY, path);
        }
        Device.releaseDeviceReferences();
    }

    /** Runs a job with the installation folder set to another folder, then puts it back. */
    private static void inFolder(Path other, Runnable job) {
        usePath(other.toString());
        try {
            job.run();
        } finally {
            // The finally block restores the shared folder even when an assertion in job fails, so
            // later tests still find their devices.
            usePath(folder);
        }
    }

    private static Device zynq() {
        return Device.getDevice("xc7z020");
    }

    @Test
    void loadsByPartOrDeviceNameAndCachesTheInstance() {
        Device d = Device.getDevice(Device.PYNQ_Z1);
        assertEquals("clg400", d.getActivePackage().getName());
        // Looking the device up by a part without a package returns the same cached instance, but
        // the next line expects that lookup to leave no active package.
        assertSame(d, Device.getDevice(PartNameTools.getPart("xc7z020")));
        assertNull(d.getActivePackage());
        Device.releaseDeviceReferences();
        assertNotSame(d, zynq());
    }

    @Test
    void loadFailsForMissingOrIncompatibleDeviceFile() {
        // No xcvu9p file is written into the folder, so loading fails with a "could not be found"
        // message.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> Device.getDevice("xcvu9p"));
        assertTrue(missing.getMessage().contains("could not be found"), missing.getMessage());

        Part old = PartNameTools.getPart("xc7a100t");
        // Overwrites the device file with only the version string "0.0.1"; getKryoOutputStream
        // creates the family folder if needed.
        Output out = FileTools.getKryoOutputStream(folder + File.separator + FileTools.getDeviceResourceName(old));
        out.writeString("0.0.1");
        out.close();
        RuntimeException wrong = assertThrows(RuntimeException.class, () -> Device.getDevice(old));
        assertTrue(wrong.getMessage().contains("not compatible"), wrong.getMessage());
    }

    @Test
    void findsTilesByPositionNameAndIndex() {
        Device d = zynq();
        // A 4 by 8 grid gives 32 tiles; getTiles holds one array per row, so its length is the row
        // count, 4.
        assertEquals(4, d.getRows());
        assertEquals(8, d.getColumns());
        assertEquals(4, d.getTiles().length);
        assertEquals(32, d.getAllTiles().size());
        // Row 2, column 1 is INT_L_X1Y1, and the name-root lookup with X 1, Y 1 must return that
        // same object.
        Tile t = d.getTile(2, 1);
        assertEquals("INT_L_X1Y1", t.getName());
        assertSame(t, d.getTile("INT_L_X1Y1"));
        assertSame(t, d.getTile("INT_L", 1, 1));
        for (Tile each : d.getAllTiles()) {
            assertSame(each, d.getTile(each.getUniqueAddress()));
        }
        assertNull(d.getTile("NO_SUCH_X0Y0"));
        assertEquals(8, d.getTileTypeCount());
        assertEquals(8, d.getTileTypes().length);
        assertEquals(TileTypeEnum.CLBLM_R, d.getTileType(TileTypeEnum.CLBLM_R).getTileTypeEnum());
    }

    @Test
    void tileLookupsOutsideTheGridGiveNull() {
        Device d = zynq();
        // Each pair lies one step outside the 4 by 8 grid on one side.
        for (int[] rc : new int[][] {{-1, 0}, {0, -1}, {4, 0}, {0, 8}}) {
            assertNull(d.getTile(rc[0], rc[1]), Arrays.toString(rc));
        }
        // getTile by address gives null for -1 and for 32, the tile count.
        assertNull(d.getTile(-1));
        assertNull(d.getTile(32));
        // Coordinates where no INT_L tile exists give null instead of some other tile.
        assertNull(d.getTile("INT_L", 2, 0));
        assertNull(d.getTile("INT_L", 1, 4));
        assertNull(d.getTile("INT_L", -1, 0));
        assertNull(d.getTile("NO_ROOT", 0, 0));
        assertNull(d.getTilesByNameRoot("NO_ROOT"));
    }

    @Test
    void aliasedNameRootsShareOneGrid() {
        Device d = zynq();
        Tile[][] uram = d.getTilesByNameRoot("URAM_URAM_FT");
        // Both roots return the same array, indexed [y][x]: NULL_X7Y2 sits at nulls[2][7].
        assertSame(uram, d.getTilesByNameRoot("URAM_URAM_DELAY_FT"));
        assertEquals(4, uram.length);
        assertEquals(7, uram[0].length);
        assertSame(d.getTile("URAM_URAM_DELAY_FT_X6Y3"), d.getTile("URAM_URAM_FT", 6, 3));
        assertSame(d.getTile("URAM_URAM_FT_X6Y0"), d.getTile("URAM_URAM_DELAY_FT", 6, 0));
        // Column X5 has no tile of this root, so the lookup gives null.
        assertNull(d.getTile("URAM_URAM_FT", 5, 0));
        Tile[][] nulls = d.getTilesByNameRoot("NULL");
        assertSame(d.getTile("NULL_X7Y2"), nulls[2][7]);
    }

    @Test
    void findsSitesByNameAndType() {
        Device d = zynq();
        Site s = d.getSite("SLICE_X2Y1");
        assertEquals(SiteTypeEnum.SLICEM, s.getSiteTypeEnum());
        assertEquals("CLBLM_R_X4Y1", s.getTile().getName());
        assertNull(d.getSite("SLICE_X9Y9"));
        assertEquals(0, d.getAllSitesOfType(SiteTypeEnum.BUFGCTRL).length);
        // 4 SLICEM plus 12 SLICEL make 16 sites compatible with SLICEL, and the SLICEM sites come
        // last, at positions 12 to 15.
        Site[] slicems = d.getAllSitesOfType(SiteTypeEnum.SLICEM);
        assertEquals(4, slicems.length);
        assertEquals(12, d.getAllSitesOfType(SiteTypeEnum.SLICEL).length);
        List<Site> compatible = Arrays.asList(d.getAllCompatibleSites(SiteTypeEnum.SLICEL));
        assertEquals(16, compatible.size());
        assertEquals(Arrays.asList(slicems), compatible.subList(12, 16));
        assertEquals(SiteTypeEnum.IOB33, d.getSiteType(SiteTypeEnum.IOB33).getSiteTypeEnum());
        assertNull(d.getSiteType(SiteTypeEnum.BUFGCTRL));
        assertEquals(3, d.getSiteTypeCount());
        assertEquals(3, d.getSiteTypes().length);
    }

    @Test
    void mapsTilesToClockRegions() {
        Device d = zynq();
        assertEquals(2, d.getNumOfClockRegionRows());
        assertEquals(2, d.getNumOfClockRegionsColumns());
        ClockRegion x1y0 = d.getClockRegion("X1Y0");
        // getClockRegion takes row then column, so X1Y0 is at row 0, column 1.
        assertSame(d.getClockRegion(0, 1), x1y0);
        assertEquals("X1Y0", x1y0.getName());
        assertSame(d.getClockRegion(0, 0), d.getClockRegionFromTile("INT_L_X1Y1"));
        assertSame(x1y0, d.getClockRegionFromTile("CLBLM_R_X4Y0"));
        // The regions halve the grid: tile rows 2 and 3 fall in region row 0, rows 0 and 1 in
        // region row 1, and columns 4 to 7 in region column 1. For example, INT_L_X1Y1 is at row
        // 2, column 1, which gives region (0, 0).
        for (Tile t : d.getAllTiles()) {
            ClockRegion cr = d.getClockRegionFromTile(t);
            assertEquals(t.getRow() >= 2 ? 0 : 1, cr.getRow(), t.getName());
            assertEquals(t.getColumn() >= 4 ? 1 : 0, cr.getColumn(), t.getName());
        }
        SLR only = d.getSLR(0);
        assertEquals(1, d.getNumOfSLRs());
        // Although the device has one SLR, getSLRForTile gives null here.
        assertNull(d.getSLRForTile(d.getTile(0, 0)));
        assertEquals(2, only.getNumOfClockRegionRows());
        assertEquals(2, only.getNumOfClockRegionColumns());
    }

    @Test
    void splitsTwoSLRDeviceIntoRegions() {
        Device d = Device.getDevice(Device.KCU105);
        assertEquals(2, d.getNumOfSLRs());
        SLR south = d.getSLR(0);
        SLR north = d.getSLR(1);
        assertArrayEquals(new SLR[] {south, north}, d.getSLRs());
        // The north SLR is the master and is first in configuration order (index 0); the south SLR
        // is index 1.
        assertSame(north, d.getMasterSLR());
        assertSame(north, d.getSLRByConfigOrderIndex(0));
        assertSame(south, d.getSLRByConfigOrderIndex(1));
        // Grid row 3 belongs to the south SLR and row 0 to the north, and clock region row 0
        // belongs to the south SLR.
        assertSame(south, d.getSLRForTile(d.getTile(3, 0)));
        assertSame(north, d.getSLRForTile(d.getTile(0, 7)));
        for (ClockRegion[] row : d.getClockRegions()) {
            for (ClockRegion cr : row) {
                assertSame(cr.getRow() == 0 ? south : north, cr.getSLR(), cr.getName());
            }
        }
        for (SLR slr : d.getSLRs()) {
            assertEquals(1, slr.getNumOfClockRegionRows());
            assertEquals(2, slr.getNumOfClockRegionColumns());
        }
    }

    @Test
    void resolvesPackagePinsOfTheActivePackage() {
        Device d = zynq();
        assertEquals(Set.of("clg400", "clg484"), d.getPackages());
        assertNull(d.getPackage("ffva1156"));
        // setActivePackage returns the package and makes it active; an unknown name returns null.
        Package clg484 = d.setActivePackage("clg484");
        assertSame(d.getPackage("clg484"), clg484);
        assertSame(clg484, d.getActivePackage());
        assertSame(d.getSite("IOB_X0Y2"), d.getSiteFromPackagePin("C3"));
        assertNull(d.getSiteFromPackagePin("K9"));
        assertNull(d.setActivePackage("ffva1156"));
    }

    @Test
    void findsRoutingResourcesByName() {
        Device d = zynq();
        // Wire names in two different tiles name one node, and toString prints the
        // CLBLL_L_X2Y1/CLBLL_L_A form.
        Node node = d.getNode("INT_L_X1Y1/LOGIC_OUTS0");
        assertEquals(node, d.getNode("CLBLL_L_X2Y1/CLBLL_L_A"));
        assertEquals("CLBLL_L_X2Y1/CLBLL_L_A", node.toString());
        assertNull(d.getNode("INT_L_X1Y1/NO_WIRE"));
        assertNull(d.getNode("NO_TILE_X0Y0/LOGIC_OUTS0"));

        Wire w = d.getWire("INT_L_X1Y1/EE2BEG0");
        assertSame(d.getTile("INT_L_X1Y1"), w.getTile());
        assertEquals("EE2BEG0", w.getWireName());
        assertNull(d.getWire("INT_L_X1Y1/NO_WIRE"));

        // A PIP name is tile/startWire.endWire; its start node is the node found above, and its
        // end wire index matches EE2BEG0.
        PIP pip = d.getPIP("INT_L_X1Y1/LOGIC_OUTS0.EE2BEG0");
        assertEquals(0, pip.getStartWireIndex());
        assertEquals(w.getWireIndex(), pip.getEndWireIndex());
        assertEquals(node, pip.getStartNode());
        assertEquals("INT_L_X1Y1/EE2BEG0", pip.getEndNode().toString());

        SitePin pin = d.getSitePin("SLICE_X0Y1/AMUX");
        assertSame(d.getSite("SLICE_X0Y1"), pin.getSite());
        assertEquals("AMUX", pin.getPinName());
        assertNull(d.getSitePin("SLICE_X0Y1/NO_PIN"));
        assertNull(d.getSitePin("SLICE_X9Y9/AMUX"));

        // The second int packs 2 into the upper 16 bits and 3 into the lower: (2 << 16) | 3 =
        // 131075. Indices 10 and -1 give null.
        assertArrayEquals(new int[] {2, (2 << 16) | 3}, d.getWireConnections(9));
        assertNull(d.getWireConnections(10));
        assertNull(d.getWireConnections(-1));
    }

    /**
     * Releases the device and reloads it, so each call goes through device loading again. The test
     * expects that loading to write or reuse the cache file.
     */
    private static Node uncommonNode() {
        Device.releaseDeviceReferences();
        Node n = zynq().getNode("INT_R_X3Y1/EE2END0");
        // EE2END0 in INT_R_X3Y1 and EE2BEG0 in INT_L_X1Y1 must resolve to the same node.
        assertEquals(zynq().getNode("INT_L_X1Y1/EE2BEG0"), n);
        return n;
    }

    private static String firstString(Path file) {
        Input in = FileTools.getKryoInputStream(file.toString());
        try {
            return in.readString();
        } finally {
            in.close();
        }
    }

    @Test
    void wireToNodeCacheIsWrittenReadAndRebuilt(@TempDir Path other) {
        StandInDevices.writeAll(other.toString());
        Part part = PartNameTools.getPart("xc7z020");
        Path cache = other.resolve(FileTools.getDeviceResourceCache(part));
        inFolder(other, () -> {
            try {
                long deviceTime = Files.getLastModifiedTime(
                        other.resolve(FileTools.getDeviceResourceName(part))).toMillis();
                // No cache file exists before the first lookup; afterwards it starts with
                // DEVICE_CACHE_FILE_VERSION.
                assertFalse(Files.exists(cache));
                uncommonNode();
                assertEquals(Device.DEVICE_CACHE_FILE_VERSION, firstString(cache));

                // A cache one minute newer than the device file is kept, so its time stays
                // unchanged.
                FileTime newer = FileTime.fromMillis(deviceTime + 60_000);
                Files.setLastModifiedTime(cache, newer);
                uncommonNode();
                assertEquals(newer, Files.getLastModifiedTime(cache));

                // A cache one minute older than the device file is rebuilt, so its time changes.
                FileTime older = FileTime.fromMillis(deviceTime - 60_000);
                Files.setLastModifiedTime(cache, older);
                uncommonNode();
                assertNotEquals(older, Files.getLastModifiedTime(cache));

                // A newer cache whose version string does not match is still rebuilt, back to the
                // current version.
                Output out = FileTools.getKryoOutputStream(cache.toString());
                out.writeString("9.9.9");
                out.writeInt(0);
                out.close();
                Files.setLastModifiedTime(cache, newer);
                uncommonNode();
                assertEquals(Device.DEVICE_CACHE_FILE_VERSION, firstString(cache));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void listsAvailableDevicesAndVersions(@TempDir Path empty) {
        List<String> devices = Device.getAvailableDevices();
        assertTrue(devices.containsAll(List.of("xc7z020", "xcku040")), devices.toString());
        assertEquals(Device.DEVICE_FILE_VERSION, Device.getDeviceVersion(PartNameTools.getPart(Device.KCU105)));
        // An empty installation folder lists no devices.
        inFolder(empty, () -> assertEquals(List.of(), Device.getAvailableDevices()));
    }

    @Test
    void describesTheDevice() {
        Device d = zynq();
        assertEquals("xc7z020", d.getName());
        assertEquals("xc7z020", d.getDeviceName());
        assertEquals("xc7z020", d.toString());
        assertEquals(FamilyType.ZYNQ, d.getFamilyType());
        // The zynq device reports ARTIX7 as its architecture, and KCU105 reports KINTEXU.
        assertEquals(FamilyType.ARTIX7, d.getArchitecture());
        assertEquals(Series.Series7, d.getSeries());
        assertTrue(d.isComplete());
        assertEquals(FamilyType.KINTEXU, Device.getDevice(Device.KCU105).getArchitecture());
    }

    @Test
    void partNamesSplitIntoDevicePackageAndFamily() {
        // Each row gives the part name, then the expected device, package, speed grade and family;
        // a bare device name has a null package and speed grade.
        String[][] cases = {
            {"xcvu9p-flgb2104-2-i", "xcvu9p", "flgb2104", "-2-i", "VIRTEXUPLUS"},
            {"xc7z020clg400-1", "xc7z020", "clg400", "-1", "ZYNQ"},
            {"xcku040-ffva1156-2-e", "xcku040", "ffva1156", "-2-e", "KINTEXU"},
            {"xc7z020", "xc7z020", null, null, "ZYNQ"},
        };
        for (String[] c : cases) {
            Part p = PartNameTools.getPart(c[0]);
            assertEquals(c[1], p.getDevice(), c[0]);
            assertEquals(c[2], p.getPkg(), c[0]);
            assertEquals(c[3], p.getSpeedGrade(), c[0]);
            assertEquals(FamilyType.valueOf(c[4]), p.getFamily(), c[0]);
        }
        // Unknown names, and names joined with an underscore, give null.
        assertNull(PartNameTools.getPart("not_a_part"));
        assertNull(PartNameTools.getPart("xc7z020_clg400"));
    }
}
