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
	return opcode == 0xc8 ? 5 : 3; // goto_w takes a four-byte offset
    }

    /**
     * The offset is relative to the position the opcode is written at.
     */
    public int dump(byte[] buf, int offset) {
	int jump = (branch != null) ? branch.getCodeTo().getOffset() - offset : operand;
	buf[offset] = (byte) opcode;
	if(opcode == 0xc8) { // goto_w
	    ArrayUtils.putInt(buf, offset + 1, jump);
	} else {
	    ArrayUtils.putShort(buf, offset + 1, jump);
	}
	return offset + getLength();
    }

    public int deltaStack() {
	switch(opcode) {
	case 0x99: // ifeq
	case 0x9a: // ifne
	case 0x9b: // iflt
	case 0x9c: // ifge
	case 0x9d: // ifgt
	case 0x9e: // ifle
	case 0xc6: // ifnull
	case 0xc7: // ifnonnull
	    return -1;

	case 0x9f: // if_icmpeq
	case 0xa0: // if_icmpne
	case 0xa1: // if_icmplt
	case 0xa2: // if_icmpge
	case 0xa3: // if_icmpgt
	case 0xa4: // if_icmple
	case 0xa5: // if_acmpeq
	case 0xa6: // if_acmpne
	    return -2;

	case 0xa7: // goto
	case 0xc8: // goto_w
	    return 0;

	default:
	    throw new JWException("Unknown branch opcode: "+opcode);
	}
    }
}
