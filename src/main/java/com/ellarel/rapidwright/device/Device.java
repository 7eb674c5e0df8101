package com.ellarel.rapidwright.device;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.ellarel.rapidwright.util.FileTools;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an FPGA Device (e.g. xc7a100t or xcvu9p).
 */
public class Device implements Serializable{

    /** Framework name */
    public static final String FRAMEWORK_NAME = "RapidWright";

    /** Framework major version */
    public static final int RAPIDWRIGHT_YEAR_VERSION = 2021;

    /** Framework minor version */
    public static final int RAPIDWRIGHT_QUARTER_VERSION = 2;

    /** Framework patch version */
    public static final int RAPIDWRIGHT_MINOR_VERSION = 2;

    /** Framework combined version */
    public static final String RAPIDWRIGHT_VERSION = 
        RAPIDWRIGHT_YEAR_VERSION + "." + RAPIDWRIGHT_QUARTER_VERSION + "." + RAPIDWRIGHT_MINOR_VERSION;

    /** Device file version */
    public static final String DEVICE_FILE_VERSION = "0.7.9";
    
    /** Version of the wire-to-node cache files */
    public static final String DEVICE_CACHE_FILE_VERSION = "0.1.0";

    /** Combined framework and device file version */
    public static final String FRAMEWORK_NAME_AND_VERSION = FRAMEWORK_NAME + " v" + 
            RAPIDWRIGHT_VERSION + "\n device v" + DEVICE_FILE_VERSION;

    /** Well known part name. */
    public static final String AWS_F1 = "xcvu9p-flgb2104-2-i";

    /** Well known part name. */
    public static final String PYNQ_Z1 = "xc7z020clg400-1";

    /** Well known part name. */
    public static final String KCU105 = "xcku040-ffva1156-2-e";

    private static final Site[] EMPTY_SITES = new Site[0];

    /** Quiet message prompt */
    public static final String RW_QUIET_MESSAGE = "RW_QUIET_MESSAGE";
    
    /** Reads in the value of the environment variable RW_QUIET_MESSAGE */
    public static boolean QUIET_MESSAGE = System.getenv(RW_QUIET_MESSAGE) != null;

    /**
     * Cache to hold all loaded devices, to prevent time consuming reloads of common parts.
     */
    private static final HashMap<String,Reference<Device>> DEVICE_CACHE = new HashMap<>();

    private int rows;
    private int columns;
    private Tile[][] tiles;
    private String deviceName = null;
    private Map<String, Site> sitesByName = new HashMap<>();
    private Map<String, Tile> tilesByName;
    private TileType tileTypes[];
    private Map<TileTypeEnum, TileType> tileTypeMap = new HashMap<>();
    private WireInfo[] wireInfos;
    protected TileGraph tileGraph;
    private SiteType[] siteTypes;
    private Map<SiteTypeEnum,SiteType> siteTypeMap = new HashMap<>();
    private ClockRegion[][] clockRegions;
    private SLR[] slrs;
    private Map<String, ClockRegion> clockRegionsByTile;
    private HashMap<String,Package> packages = new HashMap<>();
    private boolean complete = false;
    private int masterSlrIndex;
    private Map<Integer,SLR> slrsByConfigIndex;
    // Stored as index into clockRegions array: (row << 8) | (col & 0x00ff)
    private Map<Tile, Integer> tileClockRegionCodes = new HashMap<>();
    private Map<Tile, Integer> tileSlrIndices = new HashMap<>();
    private Package activePackage = null;

    /**
     * Creates an empty device.  For internal use only. Outside classes should use 
     * the static getDevice() methods to ensure correct caching usage.
     */
    public Device() {
    }

    /**
     * Reads in a serialized device file.  This method reads in the file 
     * from the classpath (included in resources of the RapidWright jar).
     * @param part The desired part (e.g. xc7a100tcsg324) used to denote the 
     * desired device file to use.
     * @return The Device object
     */
    public static Device getDevice(Part part) {
        synchronized(DEVICE_CACHE) {
            // Each part's device is cached under its device name behind a soft reference, so the
            // garbage collector may drop it under memory pressure and the next call rebuilds it.
            // The whole lookup runs inside the DEVICE_CACHE monitor, so two threads asking for the
            // same device never build it twice.
            Device dev = DEVICE_CACHE
            .compute(part.getDevice(), (partName, deviceSoftRef) -> {
                // A cleared soft reference counts as a cache miss, the same as an absent entry.
                if(deviceSoftRef == null || deviceSoftRef.get() == null) {
                    Device d = new Device();
                    InputStream is = openDeviceStream(part);
                    Input in = FileTools.getKryoInputStream(is);
                    // The stream is read strictly in the order it was written. Every section below
                    // must be consumed in sequence, so inserting, reordering or skipping a read
                    // shifts all later values.
                    String deviceVersion = in.readString();
                    // A version mismatch aborts the load before any other field is interpreted,
                    // because the layout of the rest of the file depends on this version.
                    if(!deviceVersion.equals(DEVICE_FILE_VERSION)) {
                        in.close();
                        throw new RuntimeException("Error, the current version of " + 
                                "RAPIDWRIGHT is not compatible with the " +
                                "device file(s) present on this installation.  This is likely " +
                                "due to a mismatch between RapidWright code and the API Library" +
                                " Jar.  Please run 'gradlew update_jars' to get the latest " +
                                "RapidWright API Library jar.." + "\nCurrent " + 
                                "RAPIDWRIGHT device file version: " + 
                                Device.DEVICE_FILE_VERSION + ", existing device file version: " + 
                                deviceVersion + ".");
                    }
                    String name = in.readString();
                    Part dp = PartNameTools.getPart(name);
                    // When the stored name parses as a part, only its device portion is kept. For
                    // example, a part name with package and speed grade becomes just the device
                    // name, and the name is kept as stored when it does not parse.
                    d.deviceName = (dp == null) ? name : dp.getDevice();

                    d.rows = in.readInt();
                    d.columns = in.readInt();
                    // The complete flag marks whether this file holds a full device description,
                    // as reported by isComplete().
                    d.complete = in.readBoolean();

                    // The tile graph and wire infos come before the site and tile types. This
                    // order is fixed by the file layout.
                    d.tileGraph = DeviceReader.readTileGraph(in);
                    d.wireInfos = DeviceReader.readWireInfos(in);

                    d.siteTypes = DeviceReader.readSiteTypes(in);
                    for (SiteType st: d.siteTypes) {
                        // Null entries and site types without an enum are skipped. They are never
                        // reachable through getSiteType().
                        if (st == null || st.getSiteTypeEnum() == null)
                            continue;
                        d.siteTypeMap.put(st.getSiteTypeEnum(), st);
                    }
                    

                    // Tile types are built against the already loaded site types, so siteTypes
                    // must be read first.
                    d.tileTypes = DeviceReader.readTileTypes(in, d.siteTypes);
                    for(TileType tt : d.tileTypes) {
                        d.tileTypeMap.put(tt.getTileTypeEnum(), tt);
                    }

                    // The tile grid must exist before the per-tile records are read, because the
                    // records are applied to tiles in row-major order: row by row, then column by
                    // column.
                    d.createTiles();
                    d.tilesByName = new HashMap<>();
                    String[] strs = FileTools.readStringArray(in);
                    int wireIndexCounter = 0;
                    for(Tile[] ts : d.tiles){
                        for(Tile t : ts){
                            t.setDevice(d);
                            TileTypeEnum tt = null;
                            int raw = in.readInt();
                            // If the high bit of raw is set, an extra int follows. It indexes strs
                            // and gives this tile's type. If the bit is clear, no type index is
                            // present in the stream.
                            if((raw & 0x80000000) == Integer.MIN_VALUE){
                                tt = TileTypeEnum.valueOf(strs[in.readInt()]);
                                t.setTileType(d.tileTypeMap.get(tt));
                            }
                            int extraData = in.readInt();
                            Integer clockRegionRowCol = null;
                            // If the high bit of extraData is set, a clock-region/SLR word
                            // follows. The flag bit is stripped before extraData is used.
                            if((extraData & 0x80000000) == Integer.MIN_VALUE){
                                extraData = extraData & 0x7FFFFFFF;
                                clockRegionRowCol = in.readInt();
                            }

                            DeviceReader.readTileInto(raw, t, strs, extraData);
                            d.tilesByName.put(t.getName(), t);

                            // Assign wire indices to enable Tile specific per-wire arrays
                            t.setWireOffset(wireIndexCounter);
                            wireIndexCounter += t.getWireCount();

                            if(clockRegionRowCol != null){
                                // Load the clock region row and column if included
                                if((clockRegionRowCol & 0x40000000) == 1<<30) {
                                    int code = clockRegionRowCol & 0x0000FFFF;
                                    d.tileClockRegionCodes.put(t, code);
                                }
                                // Bit 29 flags an SLR index, stored in bits 16 to 23 of the word.
                                if((clockRegionRowCol & 0x20000000) == 1<<29) {
                                    int slrIndex = (clockRegionRowCol >>> 16) & 0x000000FF;
                                    d.tileSlrIndices.put(t, slrIndex);
                                }
                            }
                        }
                    }

                    // Sites are read in a second pass over all tiles. This pass starts only after
                    // every tile record from the first pass has been consumed.
                    for(Tile[] ts : d.tiles){
                        for(Tile t : ts){
                            if(t.getTileType().getSiteTypes().length != 0){
                                Site[] sites = new Site[t.getTileType().getSiteTypes().length];
                                for(int i=0; i < sites.length; i++){
                                    Site s = new Site();
                                    int siteTypeEnumRaw = in.readInt();
                                    s.setRawType(siteTypeEnumRaw);
                                    // The low 28 bits of the raw site type give the offset used to
                                    // build the site name. The full raw value is kept on the site.
                                    int offset = siteTypeEnumRaw & 0x0FFFFFFF;
                                    int intData = in.readInt();
                                    s.setName(DeviceReader.readName(strs, offset, intData));
                                    s.setSiteType(t.getTileType().getSiteTypes()[i]);
                                    s.setTile(t);
                                    s.setIndex(i);
                                    s.siteId = in.readInt();
                                    sites[i] = s;
                                    d.sitesByName.put(sites[i].getName(), sites[i]);
                                }
                                t.setSites(sites);
                            }
                            else {
                                // Tiles whose type has no site types get null rather than an empty
                                // array.
                                t.setSites(null);
                            }
                        }
                    }

                    // The clock region grid is stored in row-major order. Each region is given as
                    // two tile indices, decoded by getTile(int) as index / columns and index %
                    // columns.
                    int clockRegionRows = in.readInt();
                    int clockRegionColumns = in.readInt();
                    d.clockRegions = new ClockRegion[clockRegionRows][clockRegionColumns];
                    for(int r=0; r < clockRegionRows; r++){
                        for(int c=0; c < clockRegionColumns; c++){
                            ClockRegion region = new ClockRegion();
                            Tile ul = d.getTile(in.readInt());
                            Tile lr = d.getTile(in.readInt());
                            region.setColumn(c);
                            region.setRow(r);
                            // The name uses column then row, so the region at row 2, column 1 is
                            // named X1Y2. getClockRegion(String) parses names in this form.
                            region.setName("X" + c + "Y" + r);
                            region.setUpperLeft(ul);
                            region.setLowerRight(lr);
                            d.clockRegions[r][c] = region;
                        }
                    }

                    int numSLRs = in.readInt();
                    d.slrs = new SLR[numSLRs];
                    d.slrsByConfigIndex = new HashMap<>();
                    for(int i=0; i < numSLRs; i++){
                        SLR slr = new SLR();
                        Tile ul = d.getTile(in.readInt());
                        Tile lr = d.getTile(in.readInt());
                        // The master flag is stored as an int, and only the value 1 means master.
                        // If several SLRs are flagged, the last one wins.
                        boolean master = in.readInt() == 1;
                        int configIndex = in.readInt();
                        slr.setIndex(i);
                        slr.setMaster(master);
                        slr.setUpperLeft(ul);
                        slr.setLowerRight(lr);
                        slr.setConfigOrderIndex(configIndex);
                        d.slrs[i] = slr;
                        if(master) {
                            d.masterSlrIndex = i;
                        }
                        d.slrsByConfigIndex.put(configIndex,slr);
                    }
                    
                    // Clock region center needs to be computed after all SLRs exist
                    // 1. find clock region center
                    // 2. find which SLR contains that center tile
                    // 3. cross link two to each other
                    for(int r=0; r < clockRegionRows; r++){
                        for(int c=0; c < clockRegionColumns; c++){
                            ClockRegion cr = d.clockRegions[r][c];
                            Tile approximateCenter = cr.getApproximateCenter();
                            if (approximateCenter == null) {
                                // Skip this ClockRegion
                                continue;
                            }
                            // A region is linked only to the first SLR that contains its center
                            // tile.
                            for(SLR s : d.slrs){
                                if(s.containsTile(approximateCenter)) {
                                    cr.setSLR(s);
                                    s.addClockRegion(cr);
                                    break;
                                }
                            }
                        }
                    }
                    
                    // The row and column counts per SLR are the numbers of distinct rows and
                    // columns among its linked clock regions, not the sizes of a bounding box.
                    for(SLR s : d.slrs){
                        Set<Integer> rows = new HashSet<Integer>();
                        Set<Integer> cols = new HashSet<Integer>();
                        for(ClockRegion cr : s.getClockRegions()){
                            rows.add(cr.getRow());
                            cols.add(cr.getColumn());
                        }
                        s.setClockRegionColumns(cols.size());
                        s.setClockRegionRows(rows.size());
                    }

                    int numPackages = in.readInt();
                    for(int i = 0; i < numPackages; i++){
                        String pName = in.readString();
                        Package p = new Package(d,pName);
                        p.setIndex(in.readInt());
                        d.packages.put(p.getName(), p);
                        p.setPinNames(FileTools.readStringArray(in));

                        int numPkgPins = in.readInt();
                        for(int j=0; j < numPkgPins; j++){
                            String pPinName = in.readString();
                            String siteName = in.readString();
                            // The site name "0" is the marker for a pin without a site. In that
                            // case no BEL name follows in the stream.
                            Site site = siteName.equals("0") ? null : d.getSite(siteName);
                            BEL bel = null;
                            if(site != null){
                                String belName = in.readString();
                                bel = site.getBEL(belName);
                            }

                            String locName = in.readString();
                            PackagePin pPin = p.addPin(pPinName, site, bel, locName);
                            pPin.setFunction(in.readString());
                            pPin.setSignal(in.readString());
                            pPin.setIndex(in.readInt());
                            int bank = in.readInt();
                            // The value -1 means no bank and -1 means no minimum track. In those
                            // cases the pin setting is left as it is.
                            if(bank != -1){
                                pPin.setBank(bank);
                            }
                            int minTrack = in.readInt();
                            if(minTrack != -1) {
                                pPin.setMinTrack(minTrack);
                            }
                        }
                        final int nNames = in.readInt();
                        for(int j = 0; j < nNames; j++) {
                            p.addName(in.readString());
                        }
                        
                        int numBanks = in.readInt();
                        for(int j=0; j < numBanks; j++){
                            IOBank bank = new IOBank();
                            bank.setName(in.readString());
                            bank.setType(in.readString());
                            bank.setIndex(in.readInt());
                            int numPins = in.readInt();
                            for(int k=0; k < numPins; k++){
                                String pinName = in.readString();
                                // Bank pins are resolved by name against the pins already added to
                                // this package, so the package pins must be read first.
                                PackagePin pin = p.getPackagePin(pinName);
                                bank.addPin(pin);
                            }
                            final int nNames2 = in.readInt();
                            for(int k = 0; k < nNames2; k++) {
                                bank.addName(in.readString());
                            }
                            p.addBank(bank);
                        }
                    }

                    // Generate tile cache map
                    d.buildTileNameMap();

                    in.close();
                    return new SoftReference<>(d);
                }
                return deviceSoftRef;
            }).get();
            dev.setActivePackage(part.getPkg());
            return dev;
        }
    }
    
    private static InputStream openDeviceStream(Part part) {
        String resourceName = FileTools.getDeviceResourceName(part);
        InputStream is = FileTools.getRapidWrightResourceInputStream(resourceName);
        if (is == null) {
            throw new RuntimeException("ERROR: Device for part " + part.getName() + 
                    " could not be found, be sure it is spelled correctly\n"
                    + "and that the device file is available in RapidWright.");
        }
        return is;
    }
    
    /**
     * Explicit clear the cache of stored devices. Useful when using multiple
     * devices in long running processes, as the device cache uses soft 
     * references and it is possible for multiple objects to represent the same
     * device if no hard references exist. A call to this method will free device
     * memory used by the cache that is no longer being used. Note that Designs 
     * that reference devices will retain those devices.
     * This method should only be called when all Designs are no longer in use.
     */
    public static void releaseDeviceReferences() {
        // This is not done under the DEVICE_CACHE lock that getDevice uses. Devices held elsewhere
        // stay alive, and a later getDevice builds a new, separate instance.
        DEVICE_CACHE.clear();
    }

    /**
     * Reads in a serialized device file.  This method reads in the file 
     * from the classpath (included in resources of the RapidWright jar).
     * @param device The desired device (e.g. xc7a100t) used to denote the desired
     * device file to use.
     * @return The Device object
     */
    public static Device getDevice(String device){
        Part dev = PartNameTools.getPart(device);
        return getDevice(dev);
    }

    /**
     * Sets the current package to use by the device.  Must be a valid package 
     * associated to the device.
     * @param pkg The desired package name.
     */
    public Package setActivePackage(String pkg){
        // If the device has no such package, this sets the active package to null.
        // getSiteFromPackagePin then fails.
        activePackage = packages.get(pkg);
        return activePackage;
    }

    /**
     * Gets the currently user active package.
     * @return The currently active package.
     */
    public Package getActivePackage(){
        return activePackage;
    }

    /**
     * Gets a package from the available package files with given name.
     * @param pkgName The name of the desired package found in the parts file.
     * @return The found package or null if there was no match.
     */
    public Package getPackage(String pkgName){
        return packages.get(pkgName);
    }

    /**
     * Gets the names of the packages found on the device
     * @return Set of package names
     */
    public Set<String> getPackages(){
        return packages.keySet();
    }

    private void createTiles(){
        tiles = new Tile[rows][columns];
        // Here x runs over rows and y over columns, so tiles[x][y] is indexed [row][column].
        for(int x = 0; x < rows; x++){
            for(int y=0; y < columns; y++){
                tiles[x][y] = new Tile();
                tiles[x][y].setColumn(y);
                tiles[x][y].setRow(x);
            }
        }
    }

    /**
     * Gets the tile at the given address.
     * @return The tile at the given address or null if the address does not 
     * refer to a valid tile.
     */
    public Tile getTile(int x, int y){
        // The check for out-of-range coordinates runs before the array access, so bad coordinates
        // return null instead of throwing.
        if(x < 0 || y < 0 || x > rows-1 || y > columns-1){
            return null;
        }
        return tiles[x][y];
    }
    
    /**
     * Gets the tile with given name.
     * @param name Name of the tile
     * @return The tile found or null if no tile with given name exists in the 
     * device.
     */
    public Tile getTile(String name){
        return tilesByName.get(name);
    }

    /**
     * Gets the tile at the given index, where index is assumed to be [0, rows*columns).
     * @return The tile at the given address or null if the address does not 
     * refer to a valid tile.
     */
    public Tile getTile(int index){
        // This expects a row-major index: for example, with 100 columns, index 250 gives row 2,
        // column 50. A negative index or one past the grid yields null through the bounds check.
        return getTile(index / columns, index % columns);
    }
    
    private static Map<String, String> nameRootAliases = new HashMap<>();
    static {
        // Name root variants that share one coordinate grid when calling
        // getTile(String, int, int).
        nameRootAliases.put("URAM_ROCF_BL_TILE"  , "URAM_ROCF_?L_TILE");
        nameRootAliases.put("URAM_ROCF_TL_TILE"  , "URAM_ROCF_?L_TILE");
        nameRootAliases.put("URAM_LOCF_BL_TILE"  , "URAM_LOCF_?L_TILE");
        nameRootAliases.put("URAM_LOCF_TL_TILE"  , "URAM_LOCF_?L_TILE");
        nameRootAliases.put("DSP_ROCF_B_TILE"    , "DSP_ROCF_?_TILE");
        nameRootAliases.put("DSP_ROCF_T_TILE"    , "DSP_ROCF_?_TILE");
        nameRootAliases.put("INTF_ROCF_BL_TILE"  , "INTF_ROCF_?L_TILE");
        nameRootAliases.put("INTF_ROCF_TL_TILE"  , "INTF_ROCF_?L_TILE");
        nameRootAliases.put("INTF_ROCF_BR_TILE"  , "INTF_ROCF_?R_TILE");
        nameRootAliases.put("INTF_ROCF_TR_TILE"  , "INTF_ROCF_?R_TILE");
        nameRootAliases.put("BRAM_ROCF_BL_TILE"  , "BRAM_ROCF_?L_TILE");
        nameRootAliases.put("BRAM_ROCF_TL_TILE"  , "BRAM_ROCF_?L_TILE");
        nameRootAliases.put("BRAM_ROCF_BR_TILE"  , "BRAM_ROCF_?R_TILE");
        nameRootAliases.put("BRAM_ROCF_TR_TILE"  , "BRAM_ROCF_?R_TILE");
        nameRootAliases.put("BRAM_LOCF_BR_TILE"  , "BRAM_LOCF_?R_TILE");
        nameRootAliases.put("BRAM_LOCF_TR_TILE"  , "BRAM_LOCF_?R_TILE");
        
        // The name roots URAM_URAM_DELAY_FT and URAM_URAM_FT refer to the same
        // kind of tile
        nameRootAliases.put("URAM_URAM_DELAY_FT" , "URAM_URAM_FT");
    }
    // Initialized on demand by getTile(String, int, int) :
    private Map<String, Tile[][]> tilesByNameRoot;
    /**
     * The key for each tile's root is its alias if it has one. The array is sized to the maximum X
     * and Y seen for that key: for example, a max X of 3 and a max Y of 5 give Tile[6][4], indexed
     * [y][x].
     */
    private void buildNameRootTiles() {
        Map<String, Integer> tempMaxX = new HashMap<>();
        Map<String, Integer> tempMaxY = new HashMap<>();
        for (Tile t : getAllTiles()) {
            String nameRoot = t.getNameRoot();
            // Use an alias for certain tiles (see above)
            String key = nameRootAliases.getOrDefault(nameRoot, nameRoot);
            Integer maxX = tempMaxX.get(key);
            if (maxX == null || maxX < t.getTileXCoordinate()) {
                tempMaxX.put(key, t.getTileXCoordinate());
            }
            Integer maxY = tempMaxY.get(key);
            if (maxY == null || maxY < t.getTileYCoordinate()) {
                tempMaxY.put(key, t.getTileYCoordinate());
            }
        }
        
        tilesByNameRoot = new HashMap<>();
        for (String nameRoot : tempMaxX.keySet()) {
            int maxX = tempMaxX.get(nameRoot);
            int maxY = tempMaxY.get(nameRoot);
            tilesByNameRoot.put(nameRoot, new Tile[maxY+1][maxX+1]);
        }
        // Alias names become extra keys that refer to the same array as their shared key, so the
        // fill loop below can index by the raw name root.
        nameRootAliases.forEach( (k, v) -> tilesByNameRoot.put(k, tilesByNameRoot.get(v)) );
        
        for (Tile t : getAllTiles()) {
            String nameRoot = t.getNameRoot();
            // If two tiles of one grid share X and Y, the later tile overwrites the earlier one.
            tilesByNameRoot.get(nameRoot)[t.getTileYCoordinate()][t.getTileXCoordinate()] = t;
        }
    }
    
    /**
     * Find a tile in the device based on its name root and coordinates instead
     * of its exact name. Tiles can have the same name root but different
     * numerical parts in their name, but in general this is only expected to
     * be used when there is only a single possible variant of a particular tile.
     * This method also can be used for tiles at the corners of the device which
     * exist at a location that does not match with their name.
     *
     * Coordinates are specified as X from west towards east and Y from south towards north.
     *
     * @param nameRoot Name root of the desired tile.
     * @param x X coordinate, where 0 is the leftmost column and increasing X means to the right.
     * @param y Y coordinate, where 0 is the bottommost row and increasing Y means up.
     * @return The tile or null if no tile matching the name root and coordinates is found.
     */
    public Tile getTile(String nameRoot, int x, int y) {
        // The lazy build is not synchronized, so concurrent first calls may each build the map.
        if (tilesByNameRoot == null)
            buildNameRootTiles();
        
        Tile[][] tilesOfRoot = tilesByNameRoot.get(nameRoot);
        // A row is indexed by y, so the x bound is checked against the length of that row.
        if (tilesOfRoot == null || x < 0 || y < 0 || y >= tilesOfRoot.length || x >= tilesOfRoot[y].length)
            return null;
        else
            return tilesOfRoot[y][x];
    }
    
    /**
     * Return the tiles in the device with the given name root organized in a 2D
     * array with one entry per X and Y coordinate. An entry can be null if no
     * tile exists at the corresponding X and Y coordinates.
     *
     * @param nameRoot Name root of the tiles.
     * @return a 2D array organized by X and Y coordinates, or null if no tiles
     * with the given name root are found.
     */
    public Tile[][] getTilesByNameRoot(String nameRoot) {
        if (tilesByNameRoot == null)
            buildNameRootTiles();
        
        return tilesByNameRoot.get(nameRoot);
    }
    
    /**
     * Gets the site with given name.
     * @param name Name of the site.
     * @return The found site in the device with given name or null if no such 
     * site exists.
     */
    public Site getSite(String name){
        return sitesByName.get(name);
    }

    /**
     * Gets the number of rows of tiles on the Device.
     * @return The number of rows of this device.
     */
    public int getRows(){
        return rows;
    }

    /**
     * Gets the number of columns on this device.
     * @return The number of columns on this device.
     */
    public int getColumns(){
        return columns;
    }

    /**
     * Gets all the tiles on the device.
     * @return All the tiles on the device.
     */
    public Tile[][] getTiles(){
        return tiles;
    }

    /**
     * Gets the name of this device (e.g. xc7a100t)
     * @return The device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the name of this device (e.g. xc7a100t)
     * @return The device name
     */
    public String getName(){
        return deviceName;
    }
    
    @Override
    public String toString(){
        return getName();
    }

    /**
     * Gets the FamilyType of this device.
     * @return The FamilyType of this device.
     */
    public FamilyType getFamilyType(){
        return PartNameTools.getPart(deviceName).getFamily();
    }

    /**
     * Gets the architecture type of this part.
     * @return The architecture type for this device.
     */
    public FamilyType getArchitecture() { return PartNameTools.getPart(deviceName).getArchitecture(); }

    /**
     * Gets the Series of this device.
     * @return The Series of this device.
     */
    public Series getSeries(){
        return PartNameTools.getSeriesFromFamilyType(getFamilyType());
    }

    /**
     * Gets a site type by given enum.
     * @param ste The site type enum to lookup the site type.
     * @return The found site type or null.
     */
    public final SiteType getSiteType(SiteTypeEnum ste) {
        return siteTypeMap.get(ste);
    }

    /**
     * Gets the list of tile types in this device.
     * @return The list of tile types in this device.
     */
    public final TileType[] getTileTypes() {
        return tileTypes;
    }

    /**
     * Gets the list of sites that could be homed by this site type enum.
     * Compatible site types for a given site type can be found in
     * {@link Site#compatibleSiteTypes}. If none are found, only sites of the
     * argument type {@code ste} are returned.
     * @param ste The desired site type enum to recover the list of sites.
     * @return A list of sites of the given type and any compatible site types.
     */
    public Site[] getAllCompatibleSites(SiteTypeEnum ste){
        // Exact-type sites come first, followed by compatible types in their listed order.
        // getAllSitesOfType never returns null, so an empty array is added, and the null branch
        // below cannot be reached by way of that call.
        Site[] result;
        int count = 0;
        ArrayList<Site[]> list = new ArrayList<>();
        Site[] sites = getAllSitesOfType(ste);
        if(sites != null){
            count = sites.length;
            list.add(sites);
        }
        // The compatibility table is chosen by the ordinal of the architecture.
        SiteTypeEnum[] compatibleSts = Site.compatibleSiteTypes[getArchitecture().ordinal()].get(ste);
        if(compatibleSts != null){
            for(SiteTypeEnum s : compatibleSts){
                Site[] sites2 = getAllSitesOfType(s);
                if(sites2 != null){
                    count += sites2.length;
                    list.add(sites2);
                }
            }
        }
        if(list.size() == 0){
            result = null;
        }else{
            int i = 0;
            result = new Site[count];
            for(Site[] ss : list){
                for(Site s : ss){
                    result[i++] = s;
                }
            }
        }
        return result;
    }

    private ArrayList<Site[]> sitesByType = null;

    /**
     * Gets the sites with given type.
     * @param ste The site type enum of the desired site type.
     * @return All the sites with the given site type.
     */
    public Site[] getAllSitesOfType(SiteTypeEnum ste){
        // This is built lazily on the first call, and the build is not synchronized. It groups
        // every site by the ordinal of its site type enum and stores null for types with no sites.
        if(sitesByType == null){
            ArrayList<ArrayList<Site>> siteTypes = new ArrayList<>(SiteTypeEnum.values().length);
            for(int i=0; i < SiteTypeEnum.values().length; i++){
                siteTypes.add(new ArrayList<>());
            }
            for(int i=0; i < rows; i++){
                for(int j=0; j < columns; j++){
                    // Tiles without sites were given null during load.
                    if(tiles[i][j].getSites() == null) continue;
                    for(Site s : tiles[i][j].getSites()){
                        siteTypes.get(s.getSiteTypeEnum().ordinal()).add(s);
                    }
                }
            }
            ArrayList<Site[]> sitesByType = new ArrayList<>();
            for(ArrayList<Site> siteList : siteTypes){
                if(siteList.size() == 0){
                    sitesByType.add(null);
                }
                else {
                    Site[] siteArray = new Site[siteList.size()];
                    siteList.toArray(siteArray);
                    sitesByType.add(siteArray);
                }
            }
            this.sitesByType = sitesByType;
        }        
        
        Site[] sites = sitesByType.get(ste.ordinal());
        // A type with no sites returns a shared empty array, never null. Callers must not write
        // into the array.
        if(sites == null)
            return EMPTY_SITES;
        return sites;
    }

    /**
     * Gets the TileType object for a given TileTypeEnum.
     * @param tte The desired TileTypeEnum.
     * @return The corresponding TileType object for this device or null if the 
     * device has no tiles of given type.
     */
    public final TileType getTileType(TileTypeEnum tte) {
        return tileTypeMap.get(tte);
    }

    /**
     * Gets the wire connections for the given wire ID.
     * @param index The desired wire ID.
     * @return The connected wire IDs to the given wire ID.
     * @see TileGraph#getWiresFrom(int)
     */
    public final int[] getWireConnections(int index){
        // An index outside the connection table returns null instead of throwing.
        if(index < 0 || index >= tileGraph.getAllConnections().length){
            return null;
        } else {
            return tileGraph.getWiresFrom(index);
        }
    }

    /**
     * Gets the array of all WireInfo objects for this device.
     * @return The WireInfo objects for this device.
     */
    protected final WireInfo[] getWireInfos() {
        return wireInfos;
    }

    /**
     * Gets a reference to the backing TileGraph.
     * @return A reference to the backing TileGraph.
     */
    protected final TileGraph getTileGraph() {
        return tileGraph;
    }

    /**
     * Gets all the SiteType objects for this Device.
     * @return The SiteType objects for this device.
     */
    public final SiteType[] getSiteTypes() {
        return siteTypes;
    }

    /**
     * Convenience method to look up a Site object from a given
     * package pin.  This assumes the correct active package is set in the 
     * device.
     * @param pinName The desired pin to resolve the corresponding site.
     * @return The site object or null if the package does not have a site for 
     * given pin.
     */
    public Site getSiteFromPackagePin(String pinName){
        // This requires a non-null active package. See setActivePackage.
        return activePackage.getSiteFromPackagePin(pinName);
    }

    /**
     * Returns if this object contains a complete device description or not.
     * @return True if this object contains a complete device description, false otherwise.
     */
    public final boolean isComplete(){
        return complete;
    }

    private void buildTileNameMap(){
        tilesByName = new HashMap<>();
        for(Tile[] ts : tiles){
            for(Tile t : ts){
                tilesByName.put(t.getName(), t);
            }
        }
    }

    /**
     * Gets the number of rows regions the device is partitioned into.
     * @return The number of rows in the clock regions
     */
    public int getNumOfClockRegionRows(){
        return clockRegions.length;
    }

    /**
     * Gets the number of column regions the device is partitioned into.
     * @return The number of column regions.
     */
    public int getNumOfClockRegionsColumns(){
        // This assumes at least one clock region row.
        return clockRegions[0].length;
    }

    /**
     * Gets an individual clock region at the given row and column.
     * @param row The desired row of the clock region.
     * @param col The desired column of the clock region.
     * @return The corresponding clock region at the given coordinates.
     */
    public ClockRegion getClockRegion(int row, int col){
        return clockRegions[row][col];
    }

    /**
     * Gets a clock region by the clock region name (e.g. X1Y2).
     * @param clockRegionName The clock region name to look up (e.g. X1Y2).
     * @return The corresponding clock region object.
     */
    public ClockRegion getClockRegion(String clockRegionName){
        // The last X and Y in the name are used, so "X1Y2" gives column 1 and row 2. A name
        // without both letters causes a parse or substring exception.
        int colToken = clockRegionName.lastIndexOf('X');
        int rowToken = clockRegionName.lastIndexOf('Y');
        int col = Integer.parseInt(clockRegionName.substring(colToken + 1,rowToken));
        int row = Integer.parseInt(clockRegionName.substring(rowToken+1));
        return clockRegions[row][col];
    }

    /**
     * Gets the array of arrays that represent the clock regions in this device.
     * @return The clock region array of arrays.
     */
    public ClockRegion[][] getClockRegions(){
        return clockRegions;
    }
    
    /**
     * Given a tile name, will find the clock region it belongs to. Works in any
     * architecture, including UltraScale.
     * @param tileName The name of the tile to find the clock region.
     * @return The clock region the tile belongs to.
     */
    public ClockRegion getClockRegionFromTile(String tileName) {
        Tile tile = getTile(tileName);
        return getClockRegionFromTile(tile);
    }

    /**
     * Given a Tile, will find the clock region it belongs to. Works in any
     * architecture, including UltraScale.
     * @param tile The Tile to find the clock region.
     * @return The clock region the tile belongs to.
     */
    public ClockRegion getClockRegionFromTile(Tile tile) {
        // Look up clock region in fast-access array data structure
        Integer code = tileClockRegionCodes.get(tile);
        if (code != null) {
            // Index is (row << 8) | (col & 0x00ff)
            return getClockRegion(((code >>> 8) & 0xff), (code & 0xff));
        }
        
        // Look up clock region in slow Map<String, ClockRegion> data structure
        if (clockRegionsByTile == null) {            
            clockRegionsByTile = new HashMap<String, ClockRegion>();
            for(ClockRegion[] arr : this.getClockRegions()) {
                for(ClockRegion cr : arr) {
                    Tile upperLeft = cr.getUpperLeft();
                    Tile lowerRight = cr.getLowerRight();
                    // A region with a missing corner has no bounds to fill in.
                    if(upperLeft == null || lowerRight == null) continue;
                    int minCol = upperLeft.getColumn();
                    int maxCol = lowerRight.getColumn();
                    int minRow = upperLeft.getRow();
                    int maxRow = lowerRight.getRow();
                    for(int col = minCol; col <= maxCol; col++) {
                        for(int row = minRow; row <= maxRow; row++) {
                            clockRegionsByTile.put(this.getTile(row, col).getName(), cr);
                        }
                    }
                }
            }
        }
        
        return clockRegionsByTile.get(tile.getName());
    }

    /**
     * Gets the number of SLRs the device is partitioned into.
     * @return The number of SLRs.
     */
    public int getNumOfSLRs(){
        return slrs.length;
    }

    /**
     * Gets a particular SLR with given index.
     * @param index The index of the desired SLR.
     * @return The desired SLR, containing all the information about its 
     * boundaries.
     */
    public SLR getSLR(int index){
        return slrs[index];
    }

    /**
     * Gets all SLRs contained on the device.
     * @return Array of SLR partitions on the device.
     */
    public SLR[] getSLRs() {
        return slrs;
    }
    
    /**
     * Convenience method to create a Node object from a string name.
     * @param nodeName The string representation of a node (e.g. CLBLM_M_A1)
     * @return The corresponding node object or null if it can not be found.
     */
    public Node getNode(String nodeName){
        // The name must contain '/'. Without it, indexOf returns -1 and substring throws.
        int i = nodeName.indexOf('/');
        Tile t = getTile(nodeName.substring(0, i));
        if(t == null) return null;
        String wireName = nodeName.substring(i+1);
        Integer wireIndex = t.getWireIndex(wireName);
        if(wireIndex == null) return null;
        // Node.getNode receives the wire index, not the wire name.
        return Node.getNode(t, wireIndex);
    }
    
    /**
     * Convenience method to create a Wire object from a string name.
     * @param wireName The string representation of a node (e.g. CLBLM_M_A1)
     * @return The corresponding wire object or null if it can not be found.
     */
    public Wire getWire(String wireName){
        int i = wireName.indexOf('/');
        Tile t = getTile(wireName.substring(0, i));
        if(t == null) return null;
        String wire = wireName.substring(i+1);
        Integer wireIndex = t.getWireIndex(wire);
        if(wireIndex == null) return null;
        return new Wire(t, wireIndex);
    }

    /**
     * Gets the master SLR.
     * @return The master SLR of the device
     */
    public SLR getMasterSLR() {
        return slrs[masterSlrIndex];
    }

    /**
     * In some devices the order of which SLRs are configured is different than
     * the order in which they appear in the assembly listing.  Internal method
     * to connect internal config order to logical indices.
     * @param configIndex The requested configuration order index.
     * @return The corresponding SLR for the given configuration order index.
     */
    public SLR getSLRByConfigOrderIndex(int configIndex){
        return slrsByConfigIndex.get(configIndex);
    }

    /**
     * Builds a PIP from a tile local name of the 
     * individual PIP (e.g. {@code RIOI3_X43Y115/OLOGIC_OQUARTER4.RIOI_TQ1})
     * @param pipName The tile prefixed name of the PIP.
     * @return The corresponding PIP.
     */
    public PIP getPIP(String pipName){
        return new PIP(pipName, this);
    }
    
    /**
     * Creates a SitePin object from a fully qualified pin name.
     * @param name The fully qualified name of a site pin in the device (ex: IOB_X43Y114/PAD)
     * @return The corresponding SitePin object for the specified pin name or null if pin name not found.
     */
    public SitePin getSitePin(String name){
        int i = name.indexOf('/');
        Site s = getSite(name.substring(0, i));
        if(s == null) return null;
        String pin = name.substring(i+1);
        // A pin name that the site does not recognize returns null. getPinIndex gives -1 for such
        // a pin.
        if(s.getPinIndex(pin) == -1) return null;
        return new SitePin(s, pin);
    }

    /**
     * Gets the number of site types the device has.
     * @return The number of site types.
     */
    public int getSiteTypeCount() {
        return siteTypes.length;
    }

    /**
     * Gets the number of tile types the device has.
     * @return The number of tile types.
     */
    public int getTileTypeCount(){
        return tileTypes.length;
    }

    /**
     * Gets a complete collection of all tiles in the device.
     * @return The complete collection of all tiles in the device.
     */
    public Collection<Tile> getAllTiles(){
        // This is a live view of the name map, so iteration order follows the HashMap and not grid
        // order.
        return tilesByName.values();
    }
    
    public static String getDeviceVersion(Part part) {
        // This reads only the leading version string, not the whole device.
        Input in = FileTools.getKryoInputStream(openDeviceStream(part));
        String version = in.readString();
        in.close();
        return version;
    }
    
    /**
     * Get the list of device names available in the RapidWright installation path.
     * @return A list of device names that should be loadable with Device.getDevice().
     */
    public static List<String> getAvailableDevices() {
        List<String> devices = new ArrayList<>();
        
        final String dbListSuffix = "_db.dat";
        
        // Scan the device subfolders of the RapidWright path for serialized device files
        String rapidwrightPath = FileTools.getRapidWrightPath();
        String subFolder = rapidwrightPath + File.separator + FileTools.getDeviceFolderResourceName();
        File folder = new File(subFolder);
        if (folder.exists()) {
            for (String deviceDir : folder.list()) {
                File f = new File(folder.getAbsolutePath() + File.separator + deviceDir);
                if (f.isFile()) {
                    continue;
                }
                for (String deviceFile : f.list()) {
                    if (deviceFile.endsWith(dbListSuffix)) {
                        // This strips the suffix to get the device name, so a file named with the
                        // suffix gives the part before it.
                        devices.add(deviceFile.replace(dbListSuffix, ""));
                    }
                }
            }
        } else {
            // A missing folder yields an empty list and a warning rather than an exception.
            System.out.println("WARNING: Couldn't access device directory: " + subFolder);
        }
        
        return devices;
    }
    
    @SuppressWarnings("unchecked")
    public static void quietReflectiveAccessWarning() {
        try {
            // Every failure here is swallowed, so this call has no effect on runtimes where these
            // classes or fields are absent.
            java.lang.Class unsafeClass = java.lang.Class.forName("sun.misc.Unsafe");
            java.lang.reflect.Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            java.lang.Object unsafe = f.get(null);
            java.lang.Class loggerClass = java.lang.Class.forName("jdk.internal.module.IllegalAccessLogger");
            java.lang.reflect.Field loggedField = loggerClass.getDeclaredField("logger");

            java.lang.Object offset = unsafeClass.getMethod("staticFieldOffset", java.lang.reflect.Field.class).invoke(unsafe, loggedField);
            unsafeClass
                    .getMethod("putObjectVolatile", java.lang.Object.class, long.class, java.lang.Object.class)
                    .invoke(unsafe, loggerClass, offset, null);
        } catch (Exception e) {
            /* do nothing */
        }
    }

    /**
     * Field is lazily constructed and should be obtained with {@link #getWireToNodeCache()}.
     */
    private Map<Tile, int[]> uncommonWireNodes = null;
    
    /**
     * Used to protect modifications to {@link #uncommonWireNodes}
     */
    private final Object cacheLock = new Object();

    private boolean readWireNodeCache(String fileName) {
        Input in = FileTools.getKryoInputStream(fileName);
        String version = in.readString();
        if (!DEVICE_CACHE_FILE_VERSION.equals(version)) {
            in.close();
            return false;
        }
        // Each record holds a tile index, a count of leading zeros skipped (segOffset), and the
        // number of values that follow. The array is rebuilt with leading zeros: for example,
        // offset 3 and length 2 give a length-5 array with the last two values read from the file.
        int nTiles = in.readInt();
        for(int i = 0; i < nTiles; i++) {
            Tile tile = getTile(in.readInt());
            // An unknown tile index rejects the whole cache and clears anything already loaded, so
            // the caller rebuilds from scratch.
            if (tile == null) {
                uncommonWireNodes.clear();
                in.close();
                return false;
            }
            int segOffset = in.readInt();
            int segLen = in.readInt();
            int totalSize = segOffset + segLen;
            int[] array = new int[totalSize];
            int j = segOffset;
            while(j < totalSize) {
                array[j++] = in.readInt();
            }
            uncommonWireNodes.put(tile, array);
        }
        in.close();
        return true;
    }

    private void writeWireNodeCache(String fileName) {
        Output out = FileTools.getKryoOutputStream(fileName);
        out.writeString(DEVICE_CACHE_FILE_VERSION);
        out.writeInt(uncommonWireNodes.size());
        for(Map.Entry<Tile,int[]> e : uncommonWireNodes.entrySet()) {
            out.writeInt(e.getKey().getUniqueAddress());
            int[] array = e.getValue();
            // Only leading zeros are trimmed. An all-zero array writes an offset equal to its
            // length and no values.
            int segOffset = 0;
            for(; segOffset < array.length; segOffset++) {
                if(array[segOffset] != 0) {
                    break;
                }
            }
            out.writeInt(segOffset);
            out.writeInt(array.length - segOffset);
            for(int i = segOffset; i < array.length; i++) {
                out.writeInt(array[i]);
            }
        }
        out.close();
    }

    /**
     * Gets the mapping between less commonly used wires and their corresponding
     * nodes. See {@link Tile#getWireInfo()} and
     * {@link WireInfo#getConnectionIndex(int)} for more information.
     * @return A map with the less common wires per tile of this device.
     */
    protected final Map<Tile, int[]> getWireToNodeCache() {
        // The lock guards both the lazy creation and the filling of the map, so only one thread
        // builds or reads the cache.
        synchronized(cacheLock) {
            if(uncommonWireNodes == null) {
                uncommonWireNodes = new HashMap<>();
                Part part = PartNameTools.getPart(deviceName);
                String cachePath = FileTools.getRapidWrightPath() 
                        + File.separator + FileTools.getDeviceResourceCache(part);
                // The cache file is used only if it exists and is newer than the device file.
                // Otherwise it is rebuilt and overwritten.
                if (Files.exists(Paths.get(cachePath)) && FileTools.isFileNewer(
                        Paths.get(cachePath), Paths.get(FileTools.getRapidWrightPath() + 
                        File.separator + FileTools.getDeviceResourceName(part)))) {
                    if(readWireNodeCache(cachePath)) return uncommonWireNodes;
                }
                if (!QUIET_MESSAGE) {
                    System.err.println("INFO: Building uncommon Wire->Node cache...\n"
                            + "      This might take a few seconds for large devices on the first call.  \n"
                            + "      It is generally triggered when getting the Node from an uncommon Wire object.  \n"
                            + "      To avoid printing this message, set Device.QUIET_MESSAGE=true or set the ENVIRONMENT variable " + RW_QUIET_MESSAGE + "=1.");
                }
                buildWireToNodeCache();
                writeWireNodeCache(cachePath);
                if (!QUIET_MESSAGE) {
                    System.err.println("INFO: Finished building uncommon Wire->Node cache");
                }
            }
            return uncommonWireNodes;
        }
    }

    private void buildWireToNodeCache() {
        for(Tile tile : getAllTiles()) {
            WireInfo info = tile.getWireInfo();
            if(info == null) continue;
            for(int i = 0; i < tile.getWireCount(); i++) {
                int connIdx = info.getConnectionIndex(i);
                int childIdx = info.getChildIndex(i);
                // Wires with a connection index of 0 or less have no graph entry and are skipped.
                if(connIdx <= 0) continue;
                int[] conn = tileGraph.getWiresFrom(connIdx);
                Wire parent = tileGraph.getParentWire(tile, conn, childIdx);
                for(int j = 0; j < conn.length; j++) {
                    Wire child = tileGraph.getChildWire(parent.getTile(), conn, j);
                    // Children whose own tile already gives a positive connection index can
                    // resolve their node directly. Only the remaining children are recorded here.
                    if(child.getTile() == null || child.getWireName() == null 
                            || child.getTile().getWireInfo() != null
                            && child.getTile().getWireInfo().getConnectionIndex(child.getWireIndex()) > 0) {
                        continue;
                    }
                    int[] array = uncommonWireNodes.get(child.getTile());
                    if(array == null) {
                        array = new int[child.getTile().getWireCount()];
                        uncommonWireNodes.put(child.getTile(), array);
                    }
                    // This packs the connection index above 11 bits and the child position below.
                    // For example, connIdx 5 with j 3 gives (5 << 11) | 3 = 10243. This assumes j
                    // stays under 2048.
                    int node = (connIdx << 11) | j;
                    array[child.getWireIndex()] = node;
                }
            }
        }
    }

    protected final SLR getSLRForTile(Tile tile) {
        Integer slrIndex = tileSlrIndices.get(tile);
        // This returns null when the tile had no SLR index in the device file.
        if (slrIndex == null) {
            return null;
        }
        return this.getSLR(slrIndex);
    }

}
