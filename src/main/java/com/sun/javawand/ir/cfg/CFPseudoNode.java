package com.sun.javawand.ir.cfg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pseudo node (begin or end) in control-flow graph. Pseudo nodes hold the
 * pointers to the first (or last) nodes of the code and handler sequences.
 *
 */
public final class CFPseudoNode extends CFNode {
    private String label;

    /**
     * In BEGIN these hold the sequence heads; in END they hold the tails.
     */
    CFCodeNode code;
    CFHandlerNode handlers;

  
    CFPseudoNode(String label) {
	this.label = label;
    }


    protected final Object clone() {
	CFPseudoNode clone = (CFPseudoNode) super.clone();
	// The copy starts with empty sequences. The CFG copy constructor refills them with addCode and
	// addHandler.
	clone.code = null;
	clone.handlers = null;
	return clone;
    }


    /** Returns the code sequence pointer of this node, or <code>null</code>
     *  if there are no code nodes.
     */
    public final CFCodeNode getCodeSequence() {
	return code;
    }


    /** Returns the exception handler sequence pointer of this node,
     *  or <code>null</code> if there are no exception handler nodes.
     */
    public final CFHandlerNode getHandlerSequence() {
	return handlers;
    }

    
    // ------ xVCG support ------
    protected final void saveVCGDetails(OutputStream out) throws IOException {
	out.write(("    label: \"" + label + "\"\n").getBytes());
	out.write("    shape: ellipse\n".getBytes());
    }
}
