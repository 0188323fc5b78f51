package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;

/**
 * Instruction made of its opcode alone.
 */
public class Instr extends InstrBase {

    int opcode;

    public Instr(int opcode) {
	this.opcode = opcode;
    }

    public final int getOpcode() {
	return opcode;
    }

    public int getLength() {
	return 1;
    }

    /**
     * Writes the instruction at offset and returns the offset after it.
     */
    public int dump(byte[] buf, int offset) {
	buf[offset] = (byte) opcode;
	return offset + 1;
    }

    public Instr MIR2LIR(ConstantPoolFormer cpf) {
	return this;
    }

    /**
     * Net change in stack words; long and double values take two.
     */
    public int deltaStack() {
	switch(opcode) {
	case 0x00: // nop
	case 0x2f: // laload
	case 0x31: // daload
	case 0x5f: // swap
	case 0x74: // ineg
	case 0x75: // lneg
	case 0x76: // fneg
	case 0x77: // dneg
	case 0x86: // i2f
	case 0x8a: // l2d
	case 0x8b: // f2i
	case 0x8f: // d2l
	case 0x91: // i2b
	case 0x92: // i2c
	case 0x93: // i2s
	case 0xb1: // return
	case 0xbe: // arraylength
	    return 0;

	case 0x01: // aconst_null
	case 0x02: // iconst_m1
	case 0x03: // iconst_0
	case 0x04: // iconst_1
	case 0x05: // iconst_2
	case 0x06: // iconst_3
	case 0x07: // iconst_4
	case 0x08: // iconst_5
	case 0x0b: // fconst_0
	case 0x0c: // fconst_1
	case 0x0d: // fconst_2
	case 0x1a: // iload_0
	case 0x1b: // iload_1
	case 0x1c: // iload_2
	case 0x1d: // iload_3
	case 0x22: // fload_0
	case 0x23: // fload_1
	case 0x24: // fload_2
	case 0x25: // fload_3
	case 0x2a: // aload_0
	case 0x2b: // aload_1
	case 0x2c: // aload_2
	case 0x2d: // aload_3
	case 0x59: // dup
	case 0x5a: // dup_x1
	case 0x5b: // dup_x2
	case 0x85: // i2l
	case 0x87: // i2d
	case 0x8c: // f2l
	case 0x8d: // f2d
	    return 1;

	case 0x09: // lconst_0
	case 0x0a: // lconst_1
	case 0x0e: // dconst_0
	case 0x0f: // dconst_1
	case 0x1e: // lload_0
	case 0x1f: // lload_1
	case 0x20: // lload_2
	case 0x21: // lload_3
	case 0x26: // dload_0
	case 0x27: // dload_1
	case 0x28: // dload_2
	case 0x29: // dload_3
	case 0x5c: // dup2
	case 0x5d: // dup2_x1
	case 0x5e: // dup2_x2
	    return 2;

	case 0x2e: // iaload
	case 0x30: // faload
	case 0x32: // aaload
	case 0x33: // baload
	case 0x34: // caload
	case 0x35: // saload
	case 0x3b: // istore_0
	case 0x3c: // istore_1
	case 0x3d: // istore_2
	case 0x3e: // istore_3
	case 0x43: // fstore_0
	case 0x44: // fstore_1
	case 0x45: // fstore_2
	case 0x46: // fstore_3
	case 0x4b: // astore_0
	case 0x4c: // astore_1
	case 0x4d: // astore_2
	case 0x4e: // astore_3
	case 0x57: // pop
	case 0x60: // iadd
	case 0x62: // fadd
	case 0x64: // isub
	case 0x66: // fsub
	case 0x68: // imul
	case 0x6a: // fmul
	case 0x6c: // idiv
	case 0x6e: // fdiv
	case 0x70: // irem
	case 0x72: // frem
	case 0x78: // ishl
	case 0x79: // lshl
	case 0x7a: // ishr
	case 0x7b: // lshr
	case 0x7c: // iushr
	case 0x7d: // lushr
	case 0x7e: // iand
	case 0x80: // ior
	case 0x82: // ixor
	case 0x88: // l2i
	case 0x89: // l2f
	case 0x8e: // d2i
	case 0x90: // d2f
	case 0x95: // fcmpl
	case 0x96: // fcmpg
	case 0xac: // ireturn
	case 0xae: // freturn
	case 0xb0: // areturn
	case 0xbf: // athrow
	case 0xc2: // monitorenter
	case 0xc3: // monitorexit
	    return -1;

	case 0x3f: // lstore_0
	case 0x40: // lstore_1
	case 0x41: // lstore_2
	case 0x42: // lstore_3
	case 0x47: // dstore_0
	case 0x48: // dstore_1
	case 0x49: // dstore_2
	case 0x4a: // dstore_3
	case 0x58: // pop2
	case 0x61: // ladd
	case 0x63: // dadd
	case 0x65: // lsub
	case 0x67: // dsub
	case 0x69: // lmul
	case 0x6b: // dmul
	case 0x6d: // ldiv
	case 0x6f: // ddiv
	case 0x71: // lrem
	case 0x73: // drem
	case 0x7f: // land
	case 0x81: // lor
	case 0x83: // lxor
	case 0xad: // lreturn
	case 0xaf: // dreturn
	    return -2;

	case 0x4f: // iastore
	case 0x51: // fastore
	case 0x53: // aastore
	case 0x54: // bastore
	case 0x55: // castore
	case 0x56: // sastore
	case 0x94: // lcmp
	case 0x97: // dcmpl
	case 0x98: // dcmpg
	    return -3;

	case 0x50: // lastore
	case 0x52: // dastore
	    return -4;

	default:
	    throw new JWException("Unknown opcode without operands: "+opcode);
	}
    }
}
