package com.sun.javawand.ir.cfg;

import com.sun.javawand.util.graph.Node;

/**
 * Base class for all nodes in control-flow graph.
 *
 */
public abstract class CFNode extends Node {

    // ---------- typed shells for methods in Node ----------

    public final CFEdge getInEdge(int format) {
	// These casts assume every edge on a CF node is a CFEdge.
	return (CFEdge) getInEdgeBase(format);
    }


    public final CFEdge getInEdge() {
	return (CFEdge) getInEdgeBase();
    }


    public final CFEdge getOutEdge(int format) {
	return (CFEdge) getOutEdgeBase(format);
    }


    public final CFEdge getOutEdge() {
	return (CFEdge) getOutEdgeBase();
    }


    public final CFEdge inBegin() {
	return (CFEdge) inBeginBase();
    }


    public final CFEdge outBegin() {
	return (CFEdge) outBeginBase();
    }
}
