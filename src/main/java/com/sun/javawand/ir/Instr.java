/*
 * Models an instruction that is written as a lone opcode byte. It stores the opcode, reports a
 * length of one, writes that byte into a code buffer and stays unchanged when lowered. deltaStack
 * maps each such opcode to its net effect on the operand stack, counted in words, and throws for
 * any opcode it does not list.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;

/**
 * Instruction made of its opcode alone.
 */
public class Instr extends InstrBase {

    /**
     * The opcode as an unsigned byte value; dump writes only its low eight bits.
     */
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
	// The caller must leave at least one free byte at offset; the returned offset is where the
	// next instruction starts, so dumps chain one after another.
	buf[offset] = (byte) opcode;
	return offset + 1;
    }

    /**
     * A lone opcode holds no constant pool reference to resolve, so lowering returns this same
     * object and leaves its list links as they are.
     */
    public Instr MIR2LIR(ConstantPoolFormer cpf) {
	return this;
    }

    /**
     * Net change in stack words; long and double values take two.
     */
    public int deltaStack() {
	// Each group counts words popped against words pushed. For example, iastore pops an array
	// reference, an index and a value (3 words) and pushes nothing, giving -3; lastore pops a
	// reference, an index and a two-word long, giving -4.
	switch(opcode) {
	case nop:
	case laload:
	case daload:
	case swap:
	case ineg:
	case lneg:
	case fneg:
	case dneg:
	case i2f:
	case l2d:
	case f2i:
	case d2l:
	case i2b:
	case i2c:
	case i2s:
	case return_:
	case arraylength:
	    return 0;

	case aconst_null:
	case iconst_m1:
	case iconst_0:
	case iconst_1:
	case iconst_2:
	case iconst_3:
	case iconst_4:
	case iconst_5:
	case fconst_0:
	case fconst_1:
	case fconst_2:
	case iload_0:
	case iload_1:
	case iload_2:
	case iload_3:
	case fload_0:
	case fload_1:
	case fload_2:
	case fload_3:
	case aload_0:
	case aload_1:
	case aload_2:
	case aload_3:
	case dup:
	case dup_x1:
	case dup_x2:
	// i2l and similar conversions pop one word and push a two-word value, so they net +1.
	case i2l:
	case i2d:
	case f2l:
	case f2d:
	    return 1;

	case lconst_0:
	case lconst_1:
	case dconst_0:
	case dconst_1:
	case lload_0:
	case lload_1:
	case lload_2:
	case lload_3:
	case dload_0:
	case dload_1:
	case dload_2:
	case dload_3:
	case dup2:
	case dup2_x1:
	case dup2_x2:
	    return 2;

	case iaload:
	case faload:
	case aaload:
	case baload:
	case caload:
	case saload:
	case istore_0:
	case istore_1:
	case istore_2:
	case istore_3:
	case fstore_0:
	case fstore_1:
	case fstore_2:
	case fstore_3:
	case astore_0:
	case astore_1:
	case astore_2:
	case astore_3:
	case pop:
	case iadd:
	case fadd:
	case isub:
	case fsub:
	case imul:
	case fmul:
	case idiv:
	case fdiv:
	case irem:
	case frem:
	case ishl:
	// Long shifts pop a one-word int count and leave the two-word value in place, so they net -1
	// like the int operations.
	case lshl:
	case ishr:
	case lshr:
	case iushr:
	case lushr:
	case iand:
	case ior:
	case ixor:
	case l2i:
	case l2f:
	case d2i:
	case d2f:
	case fcmpl:
	case fcmpg:
	case ireturn:
	case freturn:
	case areturn:
	case athrow:
	case monitorenter:
	case monitorexit:
	    return -1;

	case lstore_0:
	case lstore_1:
	case lstore_2:
	case lstore_3:
	case dstore_0:
	case dstore_1:
	case dstore_2:
	case dstore_3:
	case pop2:
	case ladd:
	case dadd:
	case lsub:
	case dsub:
	case lmul:
	case dmul:
	case ldiv:
	case ddiv:
	case lrem:
	case drem:
	case land:
	case lor:
	case lxor:
	case lreturn:
	case dreturn:
	    return -2;

	case iastore:
	case fastore:
	case aastore:
	case bastore:
	case castore:
	case sastore:
	// lcmp pops two longs (4 words) and pushes one int, giving -3.
	case lcmp:
	case dcmpl:
	case dcmpg:
	    return -3;

	case lastore:
	case dastore:
	    return -4;

	// Any opcode not listed, including those that take operand bytes, throws a JWException rather
	// than receiving a guessed stack effect.
	default:
	    throw new JWException("Unknown opcode without operands: "+opcode);
	}
    }
}
