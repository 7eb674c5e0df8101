package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;
import com.ellarel.rapidwright.device.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A physical design on one part: site instances with their cells, and nets with their PIPs.
 * Everything is kept in the order it was created.
 */
public class Design {

    private final String name;
    private final Part part;
    private final Device device;
    /**
     * Keyed by name: creating a second object with an existing name replaces the first in the map
     * but keeps the first one's position.
     */
    private final Map<String, SiteInst> siteInsts = new LinkedHashMap<>();
    private final Map<String, Cell> cells = new LinkedHashMap<>();
    private final Map<String, Net> nets = new LinkedHashMap<>();
    private DesignHeader header;
    private final List<TileWire> tileWires = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<InstTerm> instTerms = new ArrayList<>();
    private final List<V5PinEntry> v5Entries = new ArrayList<>();
    private final List<V6PinEntry> v6Entries = new ArrayList<>();
    private final Map<TypedTile, ArrayList<ElementSite>> tileElements = new LinkedHashMap<>();

    /**
     * Creates an empty design on a part and loads the part's device.
     * @param name The design name
     * @param partName A part or device name, e.g. xc7z020clg400-1
     */
    public Design(String name, String partName) {
        // The part is looked up first because Device.getDevice takes the resolved Part, not the
        // name.
        Part p = PartNameTools.getPart(partName);
        this.name = name;
        this.part = p;
        this.device = Device.getDevice(p);
    }

    /** Gets the design name. */
    public String getName() {
        return name;
    }

    /** Gets the part this design is on. */
    public Part getPart() {
        return part;
    }

    /** Gets the device of the part. */
    public Device getDevice() {
        return device;
    }

    /** Gets the site instances in creation order. */
    public Collection<SiteInst> getSiteInsts() {
        // Live view backed by the map, so it also shows site instances created later.
        return siteInsts.values();
    }

    /** Gets the nets in creation order. */
    public Collection<Net> getNets() {
        return nets.values();
    }

    /** Gets the cells created through this design, by name, in creation order. */
    public Map<String, Cell> getNetlistInstMap() {
        // Returns the live map, not a copy.
        return cells;
    }

    /** Gets the nets created through this design, by name, in creation order. */
    public Map<String, Net> getNetlistNetMap() {
        return nets;
    }

    /** Gets the XDEF header; null until one is set. */
    public DesignHeader getHeader() {
        return header;
    }

    /** Sets the XDEF header. */
    public void setHeader(DesignHeader header) {
        this.header = header;
    }

    /** Gets the live list of tile-wire records. */
    public List<TileWire> getTileWires() {
        return tileWires;
    }

    /** Gets the live list of extra instance names. */
    public List<String> getInstanceNames() {
        return names;
    }

    /** Gets the live list of instance-terminal records. */
    public List<InstTerm> getInstTerms() {
        return instTerms;
    }

    /** Gets the live list of version 5 pin entries. */
    public List<V5PinEntry> getV5PinEntries() {
        return v5Entries;
    }

    /** Gets the live list of version 6 pin entries. */
    public List<V6PinEntry> getV6PinEntries() {
        return v6Entries;
    }

    /** Gets the live map of tile (and type index) to its element-site records. */
    public Map<TypedTile, ArrayList<ElementSite>> getTileElements() {
        return tileElements;
    }

    /**
     * Creates a site instance placed on a site.
     * @param name Unique site instance name
     * @param site The site to place it on
     * @return The new site instance
     */
    public SiteInst createSiteInst(String name, Site site) {
        // Only this design's map records the instance. A repeated name replaces the earlier entry
        // in the map.
        SiteInst si = new SiteInst(name, site);
        siteInsts.put(name, si);
        return si;
    }

    /**
     * Creates a cell on a BEL of a placed site instance, or with no BEL, and adds it to the
     * netlist inst map.
     * @param name Unique cell name
     * @param type Library cell type, e.g. LUT6
     * @param si The site instance
     * @param belName BEL of the instance's site; null, or a name the site lacks, for no BEL
     * @return The new cell
     */
    public Cell createCell(String name, String type, SiteInst si, String belName) {
        // The instance must be placed: an unplaced one has a null site, so this line throws
        // NullPointerException.
        BEL bel = si.getSite().getBEL(belName);
        Cell cell = new Cell(name, type, si, bel);
        // Both the site instance and the design map hold the cell. A repeated cell name replaces
        // only the map entry, while the site instance keeps both cells.
        si.addCell(cell);
        cells.put(name, cell);
        return cell;
    }

    /**
     * Creates a net.
     * @param name Unique net name (GLOBAL_LOGIC0/1 make static nets)
     * @return The new net
     */
    public Net createNet(String name) {
        // Whether a net is static depends only on its name (see Net.isStaticNet), so this method
        // sets no flag.
        Net net = new Net(name);
        nets.put(name, net);
        return net;
    }
}
