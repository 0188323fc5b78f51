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

    public WideInstr(int opcode, int index) {
	this(opcode, index, 0);
    }

    /**
     * The 0xc4 prefix, the opcode and a two-byte index make 4 bytes. iinc adds a two-byte
     * increment for 6.
     */
    public final int getLength() {
	return opcode == 0x84 ? 6: 4;
    }

    public final int dump(byte[] buf, int offset) {
        buf[offset] = (byte) 0xc4;
        buf[offset + 1] = (byte) opcode;
        ArrayUtils.putShort(buf, offset + 2, operand);

        if (opcode == 0x84) {
            ArrayUtils.putShort(buf, offset + 4, constValue);
        }

        return offset + getLength();
    }

    /**
     * Same stack effect as the narrow forms, since the prefix does not change it.
     */
    public final int deltaStack() {
	switch(opcode) {
	case 0x15: // iload
	case 0x17: // fload
	case 0x19: // aload
	    return 1;

	case 0x16: // lload
	case 0x18: // dload
	    return 2;

	case 0x36: // istore
	case 0x38: // fstore
	case 0x3a: // astore
	    return -1;

	case 0x37: // lstore
	case 0x39: // dstore
	    return -2;

	case 0x84: // iinc
	case 0xa9: // ret
	    return 0;

	default:
	    throw new JWException("Unknown additional opcode in wide instruction: "+opcode);
	}
    }

}
