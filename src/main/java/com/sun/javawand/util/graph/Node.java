/*
 * A graph vertex that heads two rings of edges, an in-ring and an out-ring, and answers queries by
 * walking them. It finds the first matching edge or the first edge, and counts degrees, each
 * filtered by format bits as Edge.hasFormat does. The id field is kept equal to the node's index
 * in its graph's node list, and color is free for marking passes. Clones start unconnected with
 * color 0.
 */
package com.sun.javawand.util.graph;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Node extends DuplexLink {
    int id;
    public int color;

    /**
     * super.clone also resets the rings to point at the copy, so the copy has no edges. Color is
     * cleared so a clone never carries its original's marker.
     */
    protected Object clone() {
        Node node = (Node) super.clone();
        node.color = 0;
        return node;
    }

    /**
     * Starting at inNext means the most recently attached matching edge is found first.
     */
    protected final Edge getInEdgeBase(int format) {
        Edge edge;
        for (DuplexLink link = inNext; link != this; link = link.inNext) {
            edge = (Edge) link;
            if (edge.hasFormat(format)) {
                return edge;
            }
        }
        return null;
    }
    protected final Edge getInEdgeBase() {
        return getInEdgeBase(Edge.ANY_FORMAT);
    }
    protected final Edge getOutEdgeBase(int format) {
        Edge edge;
        for (DuplexLink link = outNext; link != this; link = link.outNext) {
            edge = (Edge) link;
            if (edge.hasFormat(format)) {
                return edge;
            }
        }
        return null;
    }
    protected final Edge getOutEdgeBase() {
        return getOutEdgeBase(Edge.ANY_FORMAT);
    }

    /**
     * Returns the first edge of the in-ring for walking with Edge.inNextBase, or null when the
     * ring is empty.
     */
    protected final Edge inBeginBase() {
        return (inNext == this) ? null : (Edge) inNext;
    }
    protected final Edge outBeginBase() {
        return (outNext == this) ? null : (Edge) outNext;
    }

    public final int getInDegree(int format) {
        int indegree = 0;
        for (DuplexLink link = inNext; link != this; link = link.inNext) {
            if (((Edge) link).hasFormat(format)) {
                ++indegree;
            }
        }
        return indegree;
    }
    public final int getInDegree() {
        return getInDegree(Edge.ANY_FORMAT);
    }
    public final int getOutDegree(int format) {
        int outdegree = 0;
        for (DuplexLink link = outNext; link != this; link = link.outNext) {
            if (((Edge) link).hasFormat(format)) {
                ++outdegree;
            }
        }
        return outdegree;
    }
    public final int getOutDegree() {
        return getOutDegree(Edge.ANY_FORMAT);
    }
    /**
     * A self-loop lies in both rings, so it counts twice.
     */
    public final int getDegree(int format) {
        return getInDegree(format) + getOutDegree(format);
    }
    public final int getDegree() {
        return getDegree(Edge.ANY_FORMAT);
    }

    protected void saveVCGDetails(OutputStream out) throws IOException { }

    /**
     * The title is the node id, which edge blocks use as sourcename and targetname.
     */
    final void saveVCG(OutputStream out) throws IOException {
        out.write("  node: {\n".getBytes());
        out.write("    title: \"".getBytes());
        out.write(Integer.toString(id).getBytes());
        out.write("\"\n".getBytes());
        saveVCGDetails(out);
        out.write("  }\n".getBytes());
    }
}
