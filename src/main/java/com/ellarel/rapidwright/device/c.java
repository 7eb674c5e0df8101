package com.ellarel.rapidwright.device;

import java.util.Objects;

/**
 * An edge between two nodes, equal to another edge with the same two ends.
 */
public class c {

    private Node from;
    private Node to;

    /**
     * Creates an edge whose ends are set later.
     */
    public c() {
    }

    /**
     * Creates an edge.
     * @param from The first end.
     * @param to The second end.
     */
    public c(Node from, Node to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Sets the first end.
     * @param from The node.
     */
    public void a(Node from) {
        this.from = from;
    }

    /**
     * Sets the second end.
     * @param to The node.
     */
    public void b(Node to) {
        this.to = to;
    }

    /**
     * Gets the first end.
     * @return The node.
     */
    public Node a() {
        return from;
    }

    /**
     * Gets the second end.
     * @return The node.
     */
    public Node b() {
        return to;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof c && Objects.equals(from, ((c) o).from) && Objects.equals(to, ((c) o).to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }
}
