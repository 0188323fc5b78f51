package com.sun.javawand.ir.cfg;

import com.sun.javawand.classfile.ClassFileBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A node in control-flow graph that represents an exception handler.
 *
 */
public final class CFHandlerNode extends CFNode {
    /**
     * A null catch type is the catch-all entry, drawn as "finally".
     */
    private ClassFileBase catchType;
    CFHandlerNode prev;
    CFHandlerNode next;

  
    CFHandlerNode(ClassFileBase ct) {
	catchType = ct;
    }


    /**
     * The clone starts unlinked from the handler sequence. The CFG copy relinks it with
     * addHandler.
     */
    protected final Object clone() {
	CFHandlerNode clone = (CFHandlerNode) super.clone();
	clone.next = clone.prev = null;
	return clone;
    }

    
    public final ClassFileBase getCatchType() {
	return catchType;
    }


    /** Returns the previous node in exception handler sequence,
     *  or <code>null</code> if beginning of the sequence is reached.
     */
    public final CFHandlerNode getPrev() {
	return prev;
    }


    /** Returns the next node in exception handler sequence,
     *  or <code>null</code> if end of the sequence is reached.
     */
    public final CFHandlerNode getNext() {
	return next;
    }


    /** Returns the CFCode node that this handler node points to.
     */
    public final CFCodeNode getCode() {
	// This is the EXCEPTION edge to the handler block that is set when the CFG is built.
	return getOutEdge(CFEdge.EXCEPTION).getCodeTo();
    }


    /** Inserts new node after this node in exception handler
     *  sequence.
     */
    public final void insertAfter(CFHandlerNode node) {
	// Only the neighbour links change. The CFG's head and tail are updated by addHandler or
	// insertHandler.
	node.prev = this;
	node.next = next;
	if(next != null) {
	    next.prev = node;
	}
        next = node;
    }


    /** Inserts new node before this node in exception handler
     *  sequence.
     */
    public final void insertBefore(CFHandlerNode node) {
	node.prev = prev;
	node.next = this;
	if(prev != null) {
	    prev.next = node;
	}
        prev = node;
    }


    // ------ xVCG support ------
    protected final void saveVCGDetails(OutputStream out) throws IOException {
	out.write("    label: \"".getBytes());
	out.write((catchType != null ?
			   catchType.getName() :
			   "finally").getBytes());
	out.write("\"\n".getBytes());
	out.write("    shape: triangle\n".getBytes());
    }
}
