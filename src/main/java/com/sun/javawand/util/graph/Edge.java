/*
 * An edge sits in two rings at once: its source node's out-ring and its target node's in-ring,
 * each ring closed by the node itself. The format field is a bit mask used as a filter. hasFormat
 * is true when any bit overlaps, so ANY_FORMAT (-1, all bits set) matches every edge with a
 * non-zero format. The default constructor gives an edge that every non-zero filter matches.
 */
package com.sun.javawand.util.graph;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Edge extends DuplexLink {
    public final static int ANY_FORMAT = -1;
    protected int format;
    protected Node from, to;

    protected Edge() {
        this(ANY_FORMAT);
    }
    protected Edge(int format) {
        this.format = format;
    }

    public final int getFormat() {
        return format;
    }
    public final boolean hasFormat(int check) {
        return (format & check) != 0;
    }
    public final void addFormat(int add) {
        format |= add;
    }

    /**
     * While walking the in-ring, the next link is the target node once the ring wraps around, so
     * null marks the end.
     */
    protected final Edge inNextBase() {
        return (inNext instanceof Node) ? null : (Edge) inNext;
    }
    protected final Edge outNextBase() {
        return (outNext instanceof Node) ? null : (Edge) outNext;
    }

    protected void saveVCGDetails(OutputStream out) throws IOException { }

    /**
     * Writes an opening VCG edge block that names both endpoints by their node ids, the same ids
     * Node.saveVCG uses as titles. Callers must follow it with closeVCG.
     */
    public static void openVCG(OutputStream out, Node from, Node to) throws IOException {
        out.write("  edge: {\n".getBytes());
        out.write("    sourcename: \"".getBytes());
        out.write(Integer.toString(from.id).getBytes());
        out.write("\"\n".getBytes());

        out.write("    targetname: \"".getBytes());
        out.write(Integer.toString(to.id).getBytes());
        out.write("\"\n".getBytes());
    }

    public static void closeVCG(OutputStream out) throws IOException {
        out.write("  }\n".getBytes());
    }

    final void saveVCG(OutputStream out) throws IOException {
        openVCG(out, from, to);
        saveVCGDetails(out);
        closeVCG(out);
    }
}
