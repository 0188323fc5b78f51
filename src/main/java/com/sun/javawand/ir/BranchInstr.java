package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.util.ArrayUtils;

/**
 * Jump instruction. With an edge it jumps to the edge's target node, otherwise by the offset kept
 * in operand.
 */
public class BranchInstr extends Instr1 {

    CFEdge branch;

    public BranchInstr(int opcode, CFEdge branch) {
	super(opcode, 0);
	this.branch = branch;
    }

    public BranchInstr(int opcode, int offset) {
	super(opcode, offset);
    }

    public int getLength() {
	return opcode == goto_w ? 5 : 3; // goto_w takes a four-byte offset
    }

    /**
     * The offset is relative to the position the opcode is written at.
     */
    public int dump(byte[] buf, int offset) {
	int jump = (branch != null) ? branch.getCodeTo().getOffset() - offset : operand;
	buf[offset] = (byte) opcode;
	if(opcode == goto_w) {
	    ArrayUtils.putInt(buf, offset + 1, jump);
	} else {
	    ArrayUtils.putShort(buf, offset + 1, jump);
	}
	return offset + getLength();
    }

    public int deltaStack() {
	switch(opcode) {
	case ifeq:
	case ifne:
	case iflt:
	case ifge:
	case ifgt:
	case ifle:
	case ifnull:
	case ifnonnull:
	    return -1;

	case if_icmpeq:
	case if_icmpne:
	case if_icmplt:
	case if_icmpge:
	case if_icmpgt:
	case if_icmple:
	case if_acmpeq:
	case if_acmpne:
	    return -2;

	case goto_:
	case goto_w:
	    return 0;

	default:
	    throw new JWException("Unknown branch opcode: "+opcode);
	}
    }
}
