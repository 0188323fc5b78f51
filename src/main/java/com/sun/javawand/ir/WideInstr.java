/*
 * Encodes wide-prefixed loads, stores, ret and iinc, where the index and, for iinc, the increment
 * take two bytes each. The index lives in operand and the increment in constValue, both inherited
 * from IIncInstr.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.util.ArrayUtils;

/**
 * Wide versions of load/store.
 */
public final class WideInstr extends IIncInstr {

    public WideInstr(int opcode, int index, int incr) {
	super(opcode, index, incr);
    }

    /**
     * Used for loads, stores and ret, which carry no increment. The increment is set to 0, and
     * dump never writes it for these opcodes.
     */
    public WideInstr(int opcode, int index) {
	this(opcode, index, 0);
    }

    /**
     * The wide prefix, the opcode and a two-byte index make 4 bytes. iinc adds a two-byte
     * increment for 6.
     */
    public final int getLength() {
	return opcode == iinc ? 6: 4;
    }

    /**
     * Writes the wide prefix, the opcode and the two-byte index, then the two-byte increment only
     * for iinc. The return value comes from getLength, so the two stay in step.
     */
    public final int dump(byte[] buf, int offset) {
        buf[offset] = (byte) wide;
        buf[offset + 1] = (byte) opcode;
        ArrayUtils.putShort(buf, offset + 2, operand);

        if (opcode == iinc) {
            ArrayUtils.putShort(buf, offset + 4, constValue);
        }

        return offset + getLength();
    }

    /**
     * Slot counts match the narrow forms in Instr1. iinc changes a local in place and leaves the
     * stack depth unchanged.
     */
    public final int deltaStack() {
	switch(opcode) {
	case iload:
	case fload:
	case aload:
	    return 1;

	case lload:
	case dload:
	    return 2;

	case istore:
	case fstore:
	case astore:
	    return -1;

	case lstore:
	case dstore:
	    return -2;

	case iinc:
	case ret:
	    return 0;

	default:
	    throw new JWException("Unknown additional opcode in wide instruction: "+opcode);
	}
    }

}
