package com.ellarel.rapidwright.device;

import java.util.Locale;
import java.util.Map;

/**
 * Parses part and device names (e.g. xc7z020clg400-1, xcku040-ffva1156-2-e, xcvu9p).
 */
public final class PartNameTools {

    /** Known device names and their families. */
    private static final Map<String, FamilyType> DEVICES = Map.ofEntries(
            Map.entry("xc7z010", FamilyType.ZYNQ),
            Map.entry("xc7z020", FamilyType.ZYNQ),
            Map.entry("xc7a35t", FamilyType.ARTIX7),
            Map.entry("xc7a100t", FamilyType.ARTIX7),
            Map.entry("xc7a200t", FamilyType.ARTIX7),
            Map.entry("xc7k325t", FamilyType.KINTEX7),
            Map.entry("xc7vx485t", FamilyType.VIRTEX7),
            Map.entry("xcku040", FamilyType.KINTEXU),
            Map.entry("xcvu095", FamilyType.VIRTEXU),
            Map.entry("xcku5p", FamilyType.KINTEXUPLUS),
            Map.entry("xcvu9p", FamilyType.VIRTEXUPLUS),
            Map.entry("xczu9eg", FamilyType.ZYNQUPLUS),
            Map.entry("xcvc1902", FamilyType.VERSAL));

    /**
     * Only static methods; no instances are made.
     */
    private PartNameTools() {
    }

    /**
     * Parses a part or device name: a known device, then optionally a package
     * (after an optional '-', starting with a letter) and a speed grade (after a '-').
     * @param name The part or device name (case is ignored)
     * @return The part, or null if the name is not a part or device name
     */
    public static Part getPart(String name) {
        if (name == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        String device = null;
        // Map.ofEntries gives no iteration order, so the longest matching device prefix is kept
        // rather than the first one found.
        for (String d : DEVICES.keySet()) {
            if (lower.startsWith(d) && (device == null || d.length() > device.length())) {
                device = d;
            }
        }
        if (device == null) {
            return null;
        }
        String rest = lower.substring(device.length());
        // Drops one dash only if text follows it. A lone trailing dash stays, leaves an empty
        // package and gives null.
        if (rest.startsWith("-") && rest.length() > 1) {
            rest = rest.substring(1);
        }
        String pkg = null;
        String speedGrade = null;
        if (!rest.isEmpty()) {
            int dash = rest.indexOf('-');
            // The speed grade keeps its leading dash. Example: xcku040-ffva1156-2-e gives package
            // ffva1156 and speed grade -2-e.
            pkg = dash < 0 ? rest : rest.substring(0, dash);
            speedGrade = dash < 0 ? null : rest.substring(dash);
            // The package must start with a letter, so xc7a35t-1 is rejected because the package
            // would be 1.
            if (!pkg.matches("[a-z][a-z0-9]*")
                    || (speedGrade != null && !speedGrade.matches("(-[a-z0-9]+)+"))) {
                return null;
            }
        }
        // The part keeps the whole lowercased name.
        return new Part(lower, device, pkg, speedGrade, DEVICES.get(device));
    }

    /**
     * Gets the series that a family belongs to.
     * @param type The family
     * @return The family's series
     */
    public static Series getSeriesFromFamilyType(FamilyType type) {
        return type.getSeries();
    }
}
