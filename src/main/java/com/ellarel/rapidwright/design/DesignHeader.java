package com.ellarel.rapidwright.design;

/**
 * The XDEF design header: names of the format and part, three ints, an entry table, a checksum,
 * a trailer, the netlist flag, version and magic, plus the routing flag and the routing and end
 * offsets that the writer sets.
 */
public class DesignHeader {

    private final String formatName;
    private final String partName;
    private final String deviceName;
    private final String packageName;
    private final String speedGrade;
    private final String familyName;
    private final String architectureName;
    private final int int1;
    private final int int2;
    private final int int3;
    private final int[] entryIndices;
    private final int[] entryAltIndices;
    private final int[] entryLocIndices;
    private final String[] entries;
    private final long checksum;
    private final int trailer;
    private final boolean netlist;
    private final Number version;
    private final Number magic;
    private boolean routing;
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
     * @param int1 First header int (c_3)
     * @param int2 Second header int (d_4)
     * @param int3 Third header int (e_2)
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
            String speedGrade, String familyName, String architectureName, int int1, int int2,
            int int3, int[] entryIndices, int[] entryAltIndices, int[] entryLocIndices,
            String[] entries, long checksum, int trailer, boolean netlist, Number version,
            Number magic) {
        this.formatName = formatName;
        this.partName = partName;
        this.deviceName = deviceName;
        this.packageName = packageName;
        this.speedGrade = speedGrade;
        this.familyName = familyName;
        this.architectureName = architectureName;
        this.int1 = int1;
        this.int2 = int2;
        this.int3 = int3;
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
    public String a_4() {
        return formatName;
    }

    /** Gets the part name. */
    public String a_6() {
        return partName;
    }

    /** Gets the device name. */
    public String b_3() {
        return deviceName;
    }

    /** Gets the package name. */
    public String c() {
        return packageName;
    }

    /** Gets the speed grade. */
    public String d() {
        return speedGrade;
    }

    /** Gets the family name. */
    public String b_5() {
        return familyName;
    }

    /** Gets the architecture name. */
    public String e() {
        return architectureName;
    }

    /** Tells whether the design has routing. */
    public boolean a_7() {
        return routing;
    }

    /** Sets whether the design has routing. */
    public void a(boolean routing) {
        this.routing = routing;
    }

    /** Gets the first header int. */
    public int c_3() {
        return int1;
    }

    /** Gets the second header int. */
    public int d_4() {
        return int2;
    }

    /** Gets the third header int. */
    public int e_2() {
        return int3;
    }

    /** Gets the number of entries. */
    public int f() {
        return entries.length;
    }

    /** Gets the entry indices. */
    public int[] a_8() {
        return entryIndices;
    }

    /** Gets the entry alternative indices. */
    public int[] b_6() {
        return entryAltIndices;
    }

    /** Gets the entry location indices. */
    public int[] c_4() {
        return entryLocIndices;
    }

    /** Gets the entry names. */
    public String[] a_9() {
        return entries;
    }

    /** Gets the checksum. */
    public long c_5() {
        return checksum;
    }

    /** Gets the trailer. */
    public int g() {
        return trailer;
    }

    /** Tells whether a netlist goes with the design. */
    public boolean b_7() {
        return netlist;
    }

    /** Gets the format version. */
    public Number a() {
        return version;
    }

    /** Gets the data header magic. */
    public Number b() {
        return magic;
    }

    /** Sets the routing offset. */
    public void a(long routingOffset) {
        this.routingOffset = routingOffset;
    }

    /** Gets the routing offset. */
    public long a_3() {
        return routingOffset;
    }

    /** Sets the end offset. */
    public void b(long endOffset) {
        this.endOffset = endOffset;
    }

    /** Gets the end offset. */
    public long b_2() {
        return endOffset;
    }
}
