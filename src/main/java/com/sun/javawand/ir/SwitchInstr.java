/*
 * Holds what tableswitch and lookupswitch share: padding to a 4-byte boundary, the default target
 * kept in operand, and the per-case offsets. An instance is built either from byte code via
 * readLIR or from switch edges. dump writes the opcode, padding and default offset and fills
 * offsets from the edges, and each subclass then writes its own tables from that array.
 */
package com.sun.javawand.ir;

import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.ir.cfg.CFSwitchEdge;
import com.sun.javawand.util.ArrayUtils;

import java.util.Arrays;

/**
 * Base class for switch instructions on integers.
 */
public abstract class SwitchInstr extends BranchInstr {

    int			pad;
    int[]		offsets;
    CFSwitchEdge[]	branches;

    /**
     * Reads only the opcode, padding and default offset; each subclass reads the tables that
     * follow.
     */
    SwitchInstr(byte[] code, int offset) {
	super(code[offset] & 0xff, 0);
	fixPad(offset);
	operand = ArrayUtils.getInt(code, offset + 1 + pad);
    }

    SwitchInstr(int opcode, CFEdge dflt, CFSwitchEdge[] sedges) {
	super(opcode, dflt);
	branches = sedges;
	// Sorts the caller's array in place, since branches and sedges refer to the same array.
	Arrays.sort(branches);
    }

    public static SwitchInstr readLIR(byte[] code, int offset) {
	if((code[offset] & 0xff) == tableswitch)
	    return new TableSwitchInstr(code, offset);
	else // lookupswitch
	    return new LookupSwitchInstr(code, offset);
    }

    public final int getDefOffset() {
	return operand;
    }

    public final int[] getOffsets() {
	return offsets;
    }

    // pads so that the operands following the opcode are 4-byte aligned
    public final void fixPad(int offset) {
	// At offset 5, 5 & 3 = 1 gives pad 2, so the operands start at 8. At offset 7 pad is 0, and at
	// offset 4 it is 3.
	pad = 3 - (offset & 3);
    }

    public int dump(byte[] code, int offset) {
	int off = offset;

	code[offset++] = (byte) opcode;
	for(int i = 0; i < pad; i++) {
	    code[offset++] = 0;
	}

	// Jump offsets are measured from the opcode's own position off, not from the current write
	// position.
	operand = branch.getCodeTo().getOffset() - off;
	ArrayUtils.putInt(code, offset, operand); offset += 4;

	for(int i = 0; i < branches.length; i++) {
	    CFEdge edge = branches[i];
            // A null edge, as TableSwitchInstr leaves for values that have no case, jumps to the
            // default target.
            if (edge == null) {
		offsets[i] = operand;
	    } else {
		offsets[i] = edge.getCodeTo().getOffset() - off;
	    }
	}

	return offset;
    }

    public final int deltaStack() {
	return -1;
    }

}
