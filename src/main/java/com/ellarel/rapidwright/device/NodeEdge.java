package com.ellarel.rapidwright.device;

import java.util.Objects;

/**
 * An edge between two nodes, equal to another edge with the same two ends.
 */
public class NodeEdge {

    /**
     * The ends can be changed and are part of equals and hashCode. Changing an end while the edge
     * is in a hash set or used as a map key breaks lookup.
     */
    private Node from;
    private Node to;

    /**
     * Creates an edge whose ends are set later.
     */
    public NodeEdge() {
    }

    /**
     * Creates an edge.
     * @param from The first end.
     * @param to The second end.
     */
    public NodeEdge(Node from, Node to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Sets the first end.
     * @param from The node.
     */
    public void setFrom(Node from) {
        this.from = from;
    }

    /**
     * Sets the second end.
     * @param to The node.
     */
    public void setTo(Node to) {
        this.to = to;
    }

    /**
     * Gets the first end.
     * @return The node.
     */
    public Node getFrom() {
        return from;
    }

    /**
     * Gets the second end.
     * @return The node.
     */
    public Node getTo() {
        return to;
    }

    @Override
    public boolean equals(Object o) {
        // Direction counts: an edge from a to b is not equal to an edge from b to a. Null ends
        // count as equal to each other.
        return o instanceof NodeEdge && Objects.equals(from, ((NodeEdge) o).from)
                && Objects.equals(to, ((NodeEdge) o).to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }
}
