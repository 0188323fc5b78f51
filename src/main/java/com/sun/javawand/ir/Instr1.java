package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.ArrayUtils;

/**
 * Instruction with a single operand, such as a local variable index.
 * Short forms (iload_N etc.) are read as their general form.
 */
public class Instr1 extends Instr {

    int	operand;

    public Instr1(int opcode, int operand) {
	super(opcode);
	this.operand = operand;
    }

    /**
     * Decodes a one-operand instruction at offset. Short forms such as iload_2 come back as the
     * general opcode with the index as operand, so later passes see one form per operation.
     * MIR2LIR picks the short form again on output. Any other opcode throws JWException.
     */
    static Instr1 readMIR(byte[] code, int offset) {
	// Masked because Java bytes are signed, so 0xbc would otherwise read as a negative int and
	// match no case.
	int opcode = code[offset] & 0xff;
	switch (opcode) {
	case 0x15: // iload
	case 0x16: // lload
	case 0x17: // fload
	case 0x18: // dload
	case 0x19: // aload
	case 0x36: // istore
	case 0x37: // lstore
	case 0x38: // fstore
	case 0x39: // dstore
	case 0x3a: // astore
	case 0xa9: // ret
	case 0xbc: // newarray
	    // The one-byte operand is read unsigned, so indexes here run 0..255.
	    return new Instr1(opcode, code[offset + 1] & 0xff);

	// Each group of four codes is the short form for indexes 0..3 of the opcode it maps to, e.g.
	// 0x1a + 2 becomes iload with operand 2.
	case 0x1a + 0:
	    return new Instr1(0x15, 0);
	case 0x1a + 1:
	    return new Instr1(0x15, 1);
	case 0x1a + 2:
	    return new Instr1(0x15, 2);
	case 0x1a + 3:
	    return new Instr1(0x15, 3);

	case 0x1e + 0:
	    return new Instr1(0x16, 0);
	case 0x1e + 1:
	    return new Instr1(0x16, 1);
	case 0x1e + 2:
	    return new Instr1(0x16, 2);
	case 0x1e + 3:
	    return new Instr1(0x16, 3);

	case 0x22 + 0:
	    return new Instr1(0x17, 0);
	case 0x22 + 1:
	    return new Instr1(0x17, 1);
	case 0x22 + 2:
	    return new Instr1(0x17, 2);
	case 0x22 + 3:
	    return new Instr1(0x17, 3);

	case 0x26 + 0:
	    return new Instr1(0x18, 0);
	case 0x26 + 1:
	    return new Instr1(0x18, 1);
	case 0x26 + 2:
	    return new Instr1(0x18, 2);
	case 0x26 + 3:
	    return new Instr1(0x18, 3);

	case 0x2a + 0:
	    return new Instr1(0x19, 0);
	case 0x2a + 1:
	    return new Instr1(0x19, 1);
	case 0x2a + 2:
	    return new Instr1(0x19, 2);
	case 0x2a + 3:
	    return new Instr1(0x19, 3);

	case 0x3b + 0:
	    return new Instr1(0x36, 0);
	case 0x3b + 1:
	    return new Instr1(0x36, 1);
	case 0x3b + 2:
	    return new Instr1(0x36, 2);
	case 0x3b + 3:
	    return new Instr1(0x36, 3);

	case 0x3f + 0:
	    return new Instr1(0x37, 0);
	case 0x3f + 1:
	    return new Instr1(0x37, 1);
	case 0x3f + 2:
	    return new Instr1(0x37, 2);
	case 0x3f + 3:
	    return new Instr1(0x37, 3);

	case 0x43 + 0:
	    return new Instr1(0x38, 0);
	case 0x43 + 1:
	    return new Instr1(0x38, 1);
	case 0x43 + 2:
	    return new Instr1(0x38, 2);
	case 0x43 + 3:
	    return new Instr1(0x38, 3);

	case 0x47 + 0:
	    return new Instr1(0x39, 0);
	case 0x47 + 1:
	    return new Instr1(0x39, 1);
	case 0x47 + 2:
	    return new Instr1(0x39, 2);
	case 0x47 + 3:
	    return new Instr1(0x39, 3);

	case 0x4b + 0:
	    return new Instr1(0x3a, 0);
	case 0x4b + 1:
	    return new Instr1(0x3a, 1);
	case 0x4b + 2:
	    return new Instr1(0x3a, 2);
	case 0x4b + 3:
	    return new Instr1(0x3a, 3);

	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
    }

    public final int getOperand() {
	return operand;
    }

    public final void setOperand(int operand) {
	this.operand = operand;
    }

    /**
     * Picks the shortest encoding. Indexes 0..3 become the one-byte short form, indexes of 256 or
     * more become a wide instruction, and others stay as they are. A replacement takes this
     * instruction's place through InstrBase.replace, so callers must use the returned instruction.
     */
    public Instr MIR2LIR(ConstantPoolFormer cpf) {
	Instr res = null;

	switch(opcode) {
	case 0x15: // iload
	    switch(operand) {
	    case 0: res = new Instr(0x1a); break;
	    case 1: res = new Instr(0x1b); break;
	    case 2: res = new Instr(0x1c); break;
	    case 3: res = new Instr(0x1d); break;
	    }
	    break;

	case 0x16: // lload
	    switch(operand) {
	    case 0: res = new Instr(0x1e); break;
	    case 1: res = new Instr(0x1f); break;
	    case 2: res = new Instr(0x20); break;
	    case 3: res = new Instr(0x21); break;
	    }
	    break;

	case 0x17: // fload
	    switch(operand) {
	    case 0: res = new Instr(0x22); break;
	    case 1: res = new Instr(0x23); break;
	    case 2: res = new Instr(0x24); break;
	    case 3: res = new Instr(0x25); break;
	    }
	    break;

	case 0x18: // dload
	    switch(operand) {
	    case 0: res = new Instr(0x26); break;
	    case 1: res = new Instr(0x27); break;
	    case 2: res = new Instr(0x28); break;
	    case 3: res = new Instr(0x29); break;
	    }
	    break;

	case 0x19: // aload
	    switch(operand) {
	    case 0: res = new Instr(0x2a); break;
	    case 1: res = new Instr(0x2b); break;
	    case 2: res = new Instr(0x2c); break;
	    case 3: res = new Instr(0x2d); break;
	    }
	    break;

	case 0x36: // istore
	    switch(operand) {
	    case 0: res = new Instr(0x3b); break;
	    case 1: res = new Instr(0x3c); break;
	    case 2: res = new Instr(0x3d); break;
	    case 3: res = new Instr(0x3e); break;
	    }
	    break;

	case 0x37: // lstore
	    switch(operand) {
	    case 0: res = new Instr(0x3f); break;
	    case 1: res = new Instr(0x40); break;
	    case 2: res = new Instr(0x41); break;
	    case 3: res = new Instr(0x42); break;
	    }
	    break;

	case 0x38: // fstore
	    switch(operand) {
	    case 0: res = new Instr(0x43); break;
	    case 1: res = new Instr(0x44); break;
	    case 2: res = new Instr(0x45); break;
	    case 3: res = new Instr(0x46); break;
	    }
	    break;

	case 0x39: // dstore
	    switch(operand) {
	    case 0: res = new Instr(0x47); break;
	    case 1: res = new Instr(0x48); break;
	    case 2: res = new Instr(0x49); break;
	    case 3: res = new Instr(0x4a); break;
	    }
	    break;

	case 0x3a: // astore
	    switch(operand) {
	    case 0: res = new Instr(0x4b); break;
	    case 1: res = new Instr(0x4c); break;
	    case 2: res = new Instr(0x4d); break;
	    case 3: res = new Instr(0x4e); break;
	    }
	    break;

	// ret has no short form, only the wide one.
	case 0xa9: // ret
	    // can leave as is if index < 256
	    break;

	default:
	    // Other opcodes, such as newarray, have a single encoding.
	    return this;	// no short or wide form
	}

	// Checked after the short-form switch, so it overrides any res set there. The one-byte operand
	// written by dump cannot hold these indexes.
	if(operand >= 256) {
	    res = new WideInstr(opcode, operand);
	}

	if(res == null) {
	    return this;
	}
	InstrBase.replace(this, res);
	return res;
    }

    /**
     * Opcode plus a one- or two-byte operand. This must match the bytes dump writes.
     */
    public int getLength() {
	switch (opcode) {
	case 0x10: // bipush
	case 0x12: // ldc
	case 0x15: // iload
	case 0x16: // lload
	case 0x17: // fload
	case 0x18: // dload
	case 0x19: // aload
	case 0x36: // istore
	case 0x37: // lstore
	case 0x38: // fstore
	case 0x39: // dstore
	case 0x3a: // astore
	case 0xa9: // ret
	case 0xbc: // newarray
	    return 2;

	case 0x11: // sipush
	case 0x13: // ldc_w
	case 0x14: // ldc2_w
	    return 3;

	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
    }

    public int dump(byte[] buf, int offset) {
        buf[offset++] = (byte) opcode;
	switch (opcode) {
	case 0x10: // bipush
	case 0x12: // ldc
	case 0x15: // iload
	case 0x16: // lload
	case 0x17: // fload
	case 0x18: // dload
	case 0x19: // aload
	case 0x36: // istore
	case 0x37: // lstore
	case 0x38: // fstore
	case 0x39: // dstore
	case 0x3a: // astore
	case 0xa9: // ret
	case 0xbc: // newarray
	    // Only the low 8 bits are written.
	    buf[offset] = (byte)operand;
	    offset++;
	    break;

	case 0x11: // sipush
	case 0x13: // ldc_w
	case 0x14: // ldc2_w
	    // Two-byte operand of sipush and the wide constant pool index of ldc_w and ldc2_w.
	    ArrayUtils.putShort(buf, offset, operand);
	    offset += 2;
	    break;

	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
	return offset;
    }

    /**
     * Net change in stack slots. Long and double take two slots, so lload gives +2 and lstore
     * gives -2. newarray pops the count and pushes the array, for 0.
     */
    public int deltaStack() {
	switch (opcode) {
	case 0x10: // bipush
	case 0x11: // sipush
	case 0x12: // ldc
	case 0x13: // ldc_w
	case 0x15: // iload
	case 0x17: // fload
	case 0x19: // aload
	    return 1;

	case 0x14: // ldc2_w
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
	    
	case 0xa9: // ret
	case 0xbc: // newarray
	    return 0;
	    
	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
    }

}
