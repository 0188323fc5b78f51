/*
 * Owns a list of nodes and links edges between them through the DuplexLink rings. It offers
 * connect, disconnect, reconnect, merge, copy and traversal operations, filtered by edge format
 * bits. A node's id always equals its index in nodes: newNodeBase appends at the next index, and
 * deleteNode swaps the last node into the freed slot. Edges are not stored in the graph and are
 * reached only through each node's out-ring. Colors from getFreeColor mark nodes during passes
 * such as addSubgraph.
 */
package com.sun.javawand.util.graph;

import com.sun.javawand.JWException;
import com.sun.javawand.util.ActionBase;
import com.sun.javawand.util.WeakOrderVector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class Graph {
    protected WeakOrderVector nodes = new WeakOrderVector();
    private int freeColor = 1; // use 0 for non-marked nodes

    protected Graph() {
    }
    /**
     * Copies every node and edge of graph into this new graph. This takes a color from the source
     * graph and leaves its nodes marked with it.
     */
    protected Graph(Graph graph) {
        addSubgraph(graph);
    }

    /**
     * The node must not yet belong to a graph. Its id becomes its index, so it gets 3 when three
     * nodes already exist.
     */
    protected final void newNodeBase(Node node) {
        node.id = nodes.size();
        nodes.add(node);
    }

    /**
     * Keeps ids dense: with nodes [A, B, C], deleting A moves C to index 0 with id 0 and drops the
     * last slot. Then each incident edge is unlinked from both rings, taking the first remaining
     * link until the node's ring points only at itself.
     */
    public final void deleteNode(Node node) {
        int id = node.id;
        Node lastNode = (Node) nodes.lastElement();
        lastNode.id = id;
        nodes.set(id, lastNode);
        nodes.removeElementAt(nodes.size() - 1);
        while (node.inNext != node) {
            node.inNext.remove();
        }
        while (node.outNext != node) {
            node.outNext.remove();
        }
    }

    /**
     * The edge must be unlinked, with its rings pointing to itself, because splicing merges any
     * rings it is already in. It goes right after each node, so walking from from or to reaches it
     * first.
     */
    protected final void connectBase(Node from, Node to, Edge edge) {
        from.spliceOut(edge);
        to.spliceIn(edge);
        edge.from = from;
        edge.to = to;
    }

    public final void disconnect(Edge edge) {
        edge.remove();
    }

    /**
     * The next link is read before disconnecting, because remove resets the edge's links to itself
     * and the walk would then never return to from.
     */
    public final void disconnect(Node from, Node to, int format) {
        DuplexLink link = from.outNext;
        while (link != from) {
            Edge edge = (Edge) link;
            link = link.outNext;
            if ((edge.to == to) && edge.hasFormat(format)) {
                disconnect(edge);
            }
        }
    }
    public final void disconnect(Node from, Node to) {
        disconnect(from, to, Edge.ANY_FORMAT);
    }

    /**
     * Moves only the source end: the edge leaves its current out-ring and is spliced in right
     * after at, while its in-ring is unchanged.
     */
    public final void reconnectFrom(Edge edge, Node at) {
        edge.removeOut();
        at.spliceOut(edge);
        edge.from = at;
    }
    public final void reconnectTo(Edge edge, Node at) {
        edge.removeIn();
        at.spliceIn(edge);
        edge.to = at;
    }
    /**
     * Each edge is moved into to's in-ring, so the next link in from's ring is saved first. Edges
     * whose format shares no bit with format stay on from.
     */
    public final void reconnectInEdges(Node from, Node to, int format) {
        DuplexLink link = from.inNext;
        while (link != from) {
            Edge edge = (Edge) link;
            link = link.inNext;
            if (!edge.hasFormat(format)) {
                continue;
            }
            reconnectTo(edge, to);
        }
    }
    public final void reconnectInEdges(Node from, Node to) {
        reconnectInEdges(from, to, Edge.ANY_FORMAT);
    }
    public final void reconnectOutEdges(Node from, Node to, int format) {
        DuplexLink link = from.outNext;
        while (link != from) {
            Edge edge = (Edge) link;
            link = link.outNext;
            if (!edge.hasFormat(format)) {
                continue;
            }
            reconnectFrom(edge, to);
        }
    }
    public final void reconnectOutEdges(Node from, Node to) {
        reconnectOutEdges(from, to, Edge.ANY_FORMAT);
    }
    public final void reconnectEdges(Node from, Node to, int format) {
        reconnectInEdges(from, to, format);
        reconnectOutEdges(from, to, format);
    }
    public final void reconnectEdges(Node from, Node to) {
        reconnectEdges(from, to, Edge.ANY_FORMAT);
    }

    // moves the edges of from onto to (dropping those between them) and deletes from
    protected final Node joinBase(Node to, Node from) {
        {
            // In-edges that come from to are skipped, so they stay on from and vanish with it; all
            // other in-edges now end at to.
            DuplexLink link = from.inNext;
            while (link != from) {
                Edge edge = (Edge) link;
                link = link.inNext;
                if (edge.from != to) {
                    reconnectTo(edge, to);
                }
            }
        }
        {
            // Likewise, out-edges that lead to to stay behind, so no edge between the two nodes
            // survives the merge.
            DuplexLink link = from.outNext;
            while (link != from) {
                Edge edge = (Edge) link;
                link = link.outNext;
                if (edge.to != to) {
                    reconnectFrom(edge, to);
                }
            }
        }
        // deleteNode unlinks the skipped edges and may move the last node into from's slot,
        // changing that node's id.
        deleteNode(from);
        return to;
    }
    /**
     * Folds the nodes, in order, into the first one returned. An empty enumeration gives null, and
     * a single node is returned unchanged.
     */
    protected final Node joinBase(Enumeration e) {
        if (!e.hasMoreElements()) {
            return null;
        }
        Node ret = (Node) e.nextElement();
        while (e.hasMoreElements()) {
            ret = joinBase(ret, (Node) e.nextElement());
        }
        return ret;
    }

    /**
     * Uses the first matching edge in the in-ring, which is the most recently attached one;
     * returns null when none matches.
     */
    protected final Node getPrevNodeBase(Node node, int format) {
        Edge edge = node.getInEdgeBase(format);
        return (edge != null) ? edge.from : null;
    }
    protected final Node getPrevNodeBase(Node node) {
        return getPrevNodeBase(node, Edge.ANY_FORMAT);
    }
    protected final Node getNextNodeBase(Node node, int format) {
        Edge edge = node.getOutEdgeBase(format);
        return (edge != null) ? edge.to : null;
    }
    protected final Node getNextNodeBase(Node node) {
        return getNextNodeBase(node, Edge.ANY_FORMAT);
    }

    /**
     * Walks from's out-ring and returns the first edge to to whose format shares a bit with
     * format, or null.
     */
    protected final Edge findEdgeBase(Node from, Node to, int format) {
        Edge edge;
        for (DuplexLink link = from.outNext; link != from; link = link.outNext) {
            edge = (Edge) link;
            if ((edge.to == to) && edge.hasFormat(format)) {
                return edge;
            }
        }
        return null;
    }
    protected final Edge findEdgeBase(Node from, Node to) {
        return findEdgeBase(from, to, Edge.ANY_FORMAT);
    }

    /**
     * Colors start at 1 and only grow. The counter reaches 0 only after wrapping around through
     * the negative values, and then this throws instead of handing out the unmarked value.
     */
    public final int getFreeColor() {
        if (freeColor == 0) {
            throw new JWException("Not enough free colors (" + this + ")");
        }
        return freeColor++;
    }

    /**
     * Runs downward from the last index. If an action deletes the node it receives, only an
     * already visited node moves into that slot, so no node is skipped.
     */
    public final void forEachNode(ActionBase action) {
        for (int i = nodes.size() - 1; i >= 0; --i) {
            action.perform(nodes.get(i));
        }
    }

    /**
     * Each edge sits in exactly one out-ring, so it is visited once. The next link is read before
     * perform, so the action may disconnect the edge.
     */
    public final void forEachEdge(ActionBase action, int format) {
        Edge edge;
        for (int i = nodes.size() - 1; i >= 0; --i) {
            Node node = (Node) nodes.get(i);
            DuplexLink link = node.outNext;
            while (link != node) {
                edge = (Edge) link;
                link = link.outNext;
                if (!edge.hasFormat(format)) {
                    continue;
                }
                action.perform(edge);
            }
        }
    }
    public final void forEachEdge(ActionBase action) {
        forEachEdge(action, Edge.ANY_FORMAT);
    }

    /**
     * Returns a new Vector in id order, so callers can change the graph while walking the result.
     */
    public Vector getAllNodes() {
        int size = nodes.size();
        Vector result = new Vector(size);
        for (int i = 0; i < size; ++i) {
            result.add(nodes.get(i));
        }
        return result;
    }

    /**
     * Edges are collected node by node in descending id order, with each node's out-edges newest
     * first.
     */
    public final Vector getAllEdges(int format) {
        Vector result = new Vector();
        Edge edge;
        for (int i = nodes.size() - 1; i >= 0; --i) {
            Node node = (Node) nodes.get(i);

            DuplexLink link = node.outNext;
            while (link != node) {
                edge = (Edge) link;
                link = link.outNext;
                if (edge.hasFormat(format)) {
                    result.add(edge);
                }
            }
        }
        return result;
    }
    public final Vector getAllEdges() {
        return getAllEdges(Edge.ANY_FORMAT);
    }

    /**
     * Clones subnodes, which must belong to graph, into this graph, together with the edges among
     * them whose format matches accept. The originals are marked with a fresh color from graph so
     * membership of an edge's target is a single comparison, and newNodes maps an original id to
     * its clone. Node and edge clones start with empty rings, so each cloned edge can be connected
     * directly. Returns the clones in the order of subnodes.
     */
    public final Vector addSubgraph(Graph graph, Vector subnodes,
                                    int accept) {
        int size = graph.nodes.size();
        Vector newSubnodes = new Vector(size);
        Node[] newNodes = new Node[size];
        int color = graph.getFreeColor();
        int subCount = subnodes.size();
        for (int i = 0; i < subCount; ++i) {
            Node node = (Node) subnodes.get(i);
            node.color = color;
            Node newNode = (Node) node.clone();
            newNodeBase(newNode);
            newNodes[node.id] = newNode;
            newSubnodes.add(newNode);
        }
        for (int i = 0; i < subCount; ++i) {
            Node node = (Node) subnodes.get(i);
            Node newNode = newNodes[node.id];

            DuplexLink link = node.outNext;
            while (link != node) {
                Edge edge = (Edge) link;
                link = link.outNext;
                // An edge to a node outside subnodes fails the color check and is not copied.
                if ((edge.to.color == color) && edge.hasFormat(accept)) {
                    connectBase(newNode, newNodes[edge.to.id],
                                (Edge) edge.clone());
                }
            }
        }
        return newSubnodes;
    }

    public final Vector addSubgraph(Graph graph, Vector subnodes) {
        return addSubgraph(graph, subnodes, Edge.ANY_FORMAT);
    }
    public final void addSubgraph(Graph graph) {
        addSubgraph(graph, graph.getAllNodes());
    }

    protected void saveVCGDetails(OutputStream out) throws IOException { }

    /**
     * Writes one VCG graph block: the graph's own attributes, then each node from the highest id
     * down, each followed by its outgoing edges.
     */
    public final void saveVCG(OutputStream out) throws IOException {
        out.write("graph: {\n".getBytes());
        saveVCGDetails(out);
        Node node;
        for (int i = nodes.size() - 1; i >= 0; --i) {
            node = (Node) nodes.get(i);
            node.saveVCG(out);

            DuplexLink link = node.outNext;
            while (link != node) {
                Edge edge = (Edge) link;
                link = link.outNext;
                edge.saveVCG(out);
            }
        }
        out.write("}\n".getBytes());
    }
}
