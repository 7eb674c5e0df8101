package com.ellarel.rapidwright.device;

/**
 * The view of a site type that the XDEF writer's site records read.
 */
public interface f {
    /** @return The number of BELs of the site type. */
    int d_4();

    /** @return The BELs of the site type. */
    BEL[] a_7();

    /** @return The site PIPs of the site type. */
    SitePIP[] a_8();

    /** @return The site net names of the site type. */
    String[] c();

    /**
     * @param j The site net index.
     * @return The site net name at that index, {@code c()[j]}.
     */
    String b(int j);

    /** @return The further site net names of the site type. */
    Iterable<String> b_2();
}
