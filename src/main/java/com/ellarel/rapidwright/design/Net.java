package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.PIP;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A net and its routing PIPs, in the order added.
 */
public class Net {

    private final String name;
    private final List<PIP> pips = new ArrayList<>();
    private boolean gapRouting;

    /**
     * Creates a net without PIPs.
     * @param name The net name
     */
    public Net(String name) {
        this.name = name;
    }

    /** Gets the net name. */
    public String getName() {
        return name;
    }

    /** Gets the live list of PIPs. */
    public List<PIP> getPIPs() {
        return pips;
    }

    /** Adds a PIP at the end. */
    public void addPIP(PIP pip) {
        pips.add(pip);
    }

    /** Tells whether the net has PIPs. */
    public boolean hasPIPs() {
        return !pips.isEmpty();
    }

    /**
     * Counts the routing sinks: distinct PIP end wires (tile and wire) that start no PIP of this
     * net.
     */
    public int getFanOut() {
        // The first pass collects every start wire, so an end wire that feeds any PIP of the net
        // is never a sink, whatever the PIP order.
        Set<Node> starts = new HashSet<>();
        for (PIP p : pips) {
            starts.add(new Node(p.getTile(), p.getStartWireIndex()));
        }
        Set<Node> sinks = new HashSet<>();
        for (PIP p : pips) {
            if (p.isEndWireNull()) {
                continue;
            }
            Node end = new Node(p.getTile(), p.getEndWireIndex());
            if (!starts.contains(end)) {
                // A set, so several PIPs ending on the same tile wire count once. For example,
                // PIPs A->B, B->C and B->D give sinks C and D, a fan-out of 2.
                sinks.add(end);
            }
        }
        return sinks.size();
    }

    /** Tells whether this is a constant net (GLOBAL_LOGIC0 or GLOBAL_LOGIC1). */
    public boolean isStaticNet() {
        // Exact, case-sensitive match; a null name throws NullPointerException here.
        return name.equals("GLOBAL_LOGIC0") || name.equals("GLOBAL_LOGIC1");
    }

    /** Tells whether the net is gap-routed (written as one chain in PIP order). */
    public boolean hasGapRouting() {
        return gapRouting;
    }

    /** Sets whether the net is gap-routed. */
    public void setGapRouting(boolean gapRouting) {
        this.gapRouting = gapRouting;
    }
}
