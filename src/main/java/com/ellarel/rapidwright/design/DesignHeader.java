package com.ellarel.rapidwright.design;

/**
 * The XDEF design header: names of the format and part, the family, architecture and series
 * indices, an entry table, a checksum, a trailer, the netlist flag, version and magic, plus the
 * routing flag and the routing and end offsets that the writer sets.
 */
public class DesignHeader {

    private final String formatName;
    private final String partName;
    private final String deviceName;
    private final String packageName;
    private final String speedGrade;
    private final String familyName;
    private final String architectureName;
    private final int familyIndex;
    private final int architectureIndex;
    private final int seriesIndex;
    /**
     * These arrays are parallel: position i in each describes entry i. They are stored and
     * returned without copying, so changes a caller makes show through.
     */
    private final int[] entryIndices;
    private final int[] entryAltIndices;
    private final int[] entryLocIndices;
    private final String[] entries;
    private final long checksum;
    private final int trailer;
    private final boolean netlist;
    /**
     * Version and magic are Numbers, so an Integer or a Long may be passed. Compare them by value,
     * e.g. intValue(), not with equals: Integer 5 does not equal Long 5.
     */
    private final Number version;
    private final Number magic;
    /**
     * This is the only mutable state. It is set after construction, so reading it earlier gives
     * false and 0.
     */
    private boolean routing;
    /**
     * A long offset can hold positions past Integer.MAX_VALUE (2147483647).
     */
    private long routingOffset;
    private long endOffset;

    /**
     * Creates a header; the routing flag and the offsets start false and 0.
     * @param formatName Format name
     * @param partName Part name
     * @param deviceName Device name
     * @param packageName Package name ("" if none)
     * @param speedGrade Speed grade ("" if none)
     * @param familyName Family name
     * @param architectureName Architecture name
     * @param familyIndex Family index
     * @param architectureIndex Architecture index
     * @param seriesIndex Series index
     * @param entryIndices Entry indices
     * @param entryAltIndices Entry alternative indices, as long as entryIndices
     * @param entryLocIndices Entry location indices, as long as entryIndices
     * @param entries Entry names, as long as entryIndices
     * @param checksum Checksum (written unsigned)
     * @param trailer Trailer
     * @param netlist Netlist flag
     * @param version Format version (5 and 6 add pin entry lists)
     * @param magic Data header magic
     */
    public DesignHeader(String formatName, String partName, String deviceName, String packageName,
            String speedGrade, String familyName, String architectureName, int familyIndex,
            int architectureIndex, int seriesIndex, int[] entryIndices, int[] entryAltIndices,
            int[] entryLocIndices, String[] entries, long checksum, int trailer, boolean netlist,
            Number version, Number magic) {
        this.formatName = formatName;
        this.partName = partName;
        this.deviceName = deviceName;
        this.packageName = packageName;
        this.speedGrade = speedGrade;
        this.familyName = familyName;
        this.architectureName = architectureName;
        this.familyIndex = familyIndex;
        this.architectureIndex = architectureIndex;
        this.seriesIndex = seriesIndex;
        this.entryIndices = entryIndices;
        this.entryAltIndices = entryAltIndices;
        this.entryLocIndices = entryLocIndices;
        this.entries = entries;
        this.checksum = checksum;
        this.trailer = trailer;
        this.netlist = netlist;
        this.version = version;
        this.magic = magic;
    }

    /** Gets the format name. */
    public String getFormatName() {
        return formatName;
    }

    /** Gets the part name. */
    public String getPartName() {
        return partName;
    }

    /** Gets the device name. */
    public String getDeviceName() {
        return deviceName;
    }

    /** Gets the package name. */
    public String getPackageName() {
        return packageName;
    }

    /** Gets the speed grade. */
    public String getSpeedGrade() {
        return speedGrade;
    }

    /** Gets the family name. */
    public String getFamilyName() {
        return familyName;
    }

    /** Gets the architecture name. */
    public String getArchitectureName() {
        return architectureName;
    }

    /** Tells whether the design has routing. */
    public boolean hasRouting() {
        return routing;
    }

    /** Sets whether the design has routing. */
    public void setRouting(boolean routing) {
        this.routing = routing;
    }

    /** Gets the family index. */
    public int getFamilyIndex() {
        return familyIndex;
    }

    /** Gets the architecture index. */
    public int getArchitectureIndex() {
        return architectureIndex;
    }

    /** Gets the series index. */
    public int getSeriesIndex() {
        return seriesIndex;
    }

    /** Gets the number of entries. */
    public int getEntryCount() {
        // The count comes only from the length of entries; a null entries array throws
        // NullPointerException here.
        return entries.length;
    }

    /** Gets the entry indices. */
    public int[] getEntryIndices() {
        // Returns the stored array itself, so writing into it changes the header.
        return entryIndices;
    }

    /** Gets the entry alternative indices. */
    public int[] getEntryAltIndices() {
        return entryAltIndices;
    }

    /** Gets the entry location indices. */
    public int[] getEntryLocIndices() {
        return entryLocIndices;
    }

    /** Gets the entry names. */
    public String[] getEntries() {
        return entries;
    }

    /** Gets the checksum. */
    public long getChecksum() {
        return checksum;
    }

    /** Gets the trailer. */
    public int getTrailer() {
        return trailer;
    }

    /** Tells whether a netlist goes with the design. */
    public boolean hasNetlist() {
        return netlist;
    }

    /** Gets the format version. */
    public Number getVersion() {
        return version;
    }

    /** Gets the data header magic. */
    public Number getMagic() {
        return magic;
    }

    /** Sets the routing offset. */
    public void setRoutingOffset(long routingOffset) {
        this.routingOffset = routingOffset;
    }

    /** Gets the routing offset. */
    public long getRoutingOffset() {
        return routingOffset;
    }

    /** Sets the end offset. */
    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    /** Gets the end offset. */
    public long getEndOffset() {
        return endOffset;
    }
}
