/*
 * Represents a JVM instruction with one operand, mostly a local variable slot, and moves it
 * between byte code and the intermediate form. readMIR decodes one instruction from a code array
 * and turns each short form into its general opcode plus an explicit index, so later passes see
 * one opcode per operation. MIR2LIR goes the other way: it picks the most compact encoding for the
 * current operand and passes the result to InstrBase.replace. getLength, dump and deltaStack then
 * give the encoded size, the bytes and the operand stack effect of whatever opcode the instruction
 * holds.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.ArrayUtils;

/**
 * Instruction with a single operand, such as a local variable index.
 * Short forms (iload_N etc.) are read as their general form.
 */
public class Instr1 extends Instr {

    /**
     * The operand is a local variable index for loads, stores and ret, or the element type code
     * for newarray. For the push and ldc opcodes accepted by getLength and dump, it is the
     * immediate value or constant-pool index. The byte-sized forms are dumped as one byte, so an
     * index of 256 or more fits only after MIR2LIR has made it a WideInstr.
     */
    int	operand;

    public Instr1(int opcode, int operand) {
	super(opcode);
	this.operand = operand;
    }

    /**
     * Accepts only the general single-operand opcodes and the short load and store forms. Any
     * other opcode, including bipush and the ldc family, raises JWException.
     */
    static Instr1 readMIR(byte[] code, int offset) {
	// Masked because Java bytes are signed, so newarray would otherwise read as a negative int and
	// match no case.
	int opcode = code[offset] & 0xff;
	switch (opcode) {
	case iload:
	case lload:
	case fload:
	case dload:
	case aload:
	case istore:
	case lstore:
	case fstore:
	case dstore:
	case astore:
	case ret:
	case newarray:
	    // The operand byte is masked too, so local index 0xC8 reads as 200 rather than -56.
	    return new Instr1(opcode, code[offset + 1] & 0xff);

	// Each short form stands for index 0..3 of its general opcode, e.g. iload_2 becomes iload with
	// operand 2.
	case iload_0:
	    return new Instr1(iload, 0);
	case iload_1:
	    return new Instr1(iload, 1);
	case iload_2:
	    return new Instr1(iload, 2);
	case iload_3:
	    return new Instr1(iload, 3);

	case lload_0:
	    return new Instr1(lload, 0);
	case lload_1:
	    return new Instr1(lload, 1);
	case lload_2:
	    return new Instr1(lload, 2);
	case lload_3:
	    return new Instr1(lload, 3);

	case fload_0:
	    return new Instr1(fload, 0);
	case fload_1:
	    return new Instr1(fload, 1);
	case fload_2:
	    return new Instr1(fload, 2);
	case fload_3:
	    return new Instr1(fload, 3);

	case dload_0:
	    return new Instr1(dload, 0);
	case dload_1:
	    return new Instr1(dload, 1);
	case dload_2:
	    return new Instr1(dload, 2);
	case dload_3:
	    return new Instr1(dload, 3);

	case aload_0:
	    return new Instr1(aload, 0);
	case aload_1:
	    return new Instr1(aload, 1);
	case aload_2:
	    return new Instr1(aload, 2);
	case aload_3:
	    return new Instr1(aload, 3);

	case istore_0:
	    return new Instr1(istore, 0);
	case istore_1:
	    return new Instr1(istore, 1);
	case istore_2:
	    return new Instr1(istore, 2);
	case istore_3:
	    return new Instr1(istore, 3);

	case lstore_0:
	    return new Instr1(lstore, 0);
	case lstore_1:
	    return new Instr1(lstore, 1);
	case lstore_2:
	    return new Instr1(lstore, 2);
	case lstore_3:
	    return new Instr1(lstore, 3);

	case fstore_0:
	    return new Instr1(fstore, 0);
	case fstore_1:
	    return new Instr1(fstore, 1);
	case fstore_2:
	    return new Instr1(fstore, 2);
	case fstore_3:
	    return new Instr1(fstore, 3);

	case dstore_0:
	    return new Instr1(dstore, 0);
	case dstore_1:
	    return new Instr1(dstore, 1);
	case dstore_2:
	    return new Instr1(dstore, 2);
	case dstore_3:
	    return new Instr1(dstore, 3);

	case astore_0:
	    return new Instr1(astore, 0);
	case astore_1:
	    return new Instr1(astore, 1);
	case astore_2:
	    return new Instr1(astore, 2);
	case astore_3:
	    return new Instr1(astore, 3);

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
     * Loads and stores with index 0..3 become the short form with no operand. Loads, stores and
     * ret with index 256 or more become a WideInstr, and everything else keeps this instance. For
     * example, iload 2 yields iload_2, iload 7 stays as it is, and astore 300 yields a wide
     * astore. The constant pool former is not consulted.
     */
    public Instr MIR2LIR(ConstantPoolFormer cpf) {
	Instr res = null;

	switch(opcode) {
	case iload:
	    switch(operand) {
	    case 0: res = new Instr(iload_0); break;
	    case 1: res = new Instr(iload_1); break;
	    case 2: res = new Instr(iload_2); break;
	    case 3: res = new Instr(iload_3); break;
	    }
	    break;

	case lload:
	    switch(operand) {
	    case 0: res = new Instr(lload_0); break;
	    case 1: res = new Instr(lload_1); break;
	    case 2: res = new Instr(lload_2); break;
	    case 3: res = new Instr(lload_3); break;
	    }
	    break;

	case fload:
	    switch(operand) {
	    case 0: res = new Instr(fload_0); break;
	    case 1: res = new Instr(fload_1); break;
	    case 2: res = new Instr(fload_2); break;
	    case 3: res = new Instr(fload_3); break;
	    }
	    break;

	case dload:
	    switch(operand) {
	    case 0: res = new Instr(dload_0); break;
	    case 1: res = new Instr(dload_1); break;
	    case 2: res = new Instr(dload_2); break;
	    case 3: res = new Instr(dload_3); break;
	    }
	    break;

	case aload:
	    switch(operand) {
	    case 0: res = new Instr(aload_0); break;
	    case 1: res = new Instr(aload_1); break;
	    case 2: res = new Instr(aload_2); break;
	    case 3: res = new Instr(aload_3); break;
	    }
	    break;

	case istore:
	    switch(operand) {
	    case 0: res = new Instr(istore_0); break;
	    case 1: res = new Instr(istore_1); break;
	    case 2: res = new Instr(istore_2); break;
	    case 3: res = new Instr(istore_3); break;
	    }
	    break;

	case lstore:
	    switch(operand) {
	    case 0: res = new Instr(lstore_0); break;
	    case 1: res = new Instr(lstore_1); break;
	    case 2: res = new Instr(lstore_2); break;
	    case 3: res = new Instr(lstore_3); break;
	    }
	    break;

	case fstore:
	    switch(operand) {
	    case 0: res = new Instr(fstore_0); break;
	    case 1: res = new Instr(fstore_1); break;
	    case 2: res = new Instr(fstore_2); break;
	    case 3: res = new Instr(fstore_3); break;
	    }
	    break;

	case dstore:
	    switch(operand) {
	    case 0: res = new Instr(dstore_0); break;
	    case 1: res = new Instr(dstore_1); break;
	    case 2: res = new Instr(dstore_2); break;
	    case 3: res = new Instr(dstore_3); break;
	    }
	    break;

	case astore:
	    switch(operand) {
	    case 0: res = new Instr(astore_0); break;
	    case 1: res = new Instr(astore_1); break;
	    case 2: res = new Instr(astore_2); break;
	    case 3: res = new Instr(astore_3); break;
	    }
	    break;

	case ret:
	    // can leave as is if index < 256
	    break;

	// Opcodes with no short or wide form, such as newarray, return here before the wide check, so
	// their operand is never widened.
	default:
	    return this;	// no short or wide form
	}

	// An index of 256 or more never matched a short-form case above, and it does not fit the
	// single byte dump writes, so the wide prefix form is used instead. ret reaches this point as
	// well.
	if(operand >= 256) {
	    res = new WideInstr(opcode, operand);
	}

	// Null means the general form with a one-byte index is already the compact encoding, as with
	// iload 7.
	if(res == null) {
	    return this;
	}
	// Both this instance and its replacement are handed to InstrBase.replace before the
	// replacement is returned for callers to use.
	InstrBase.replace(this, res);
	return res;
    }

    /**
     * One opcode byte plus one operand byte for the byte-sized forms, or two operand bytes for
     * sipush, ldc_w and ldc2_w.
     */
    public int getLength() {
	switch (opcode) {
	case bipush:
	case ldc:
	case iload:
	case lload:
	case fload:
	case dload:
	case aload:
	case istore:
	case lstore:
	case fstore:
	case dstore:
	case astore:
	case ret:
	case newarray:
	    return 2;

	case sipush:
	case ldc_w:
	case ldc2_w:
	    return 3;

	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
    }

    /**
     * Writes the opcode and then the operand, and returns the offset just past the instruction.
     * That equals offset plus getLength for every opcode accepted here.
     */
    public int dump(byte[] buf, int offset) {
        buf[offset++] = (byte) opcode;
	switch (opcode) {
	case bipush:
	case ldc:
	case iload:
	case lload:
	case fload:
	case dload:
	case aload:
	case istore:
	case lstore:
	case fstore:
	case dstore:
	case astore:
	case ret:
	case newarray:
	    buf[offset] = (byte)operand;
	    offset++;
	    break;

	case sipush:
	case ldc_w:
	case ldc2_w:
	    ArrayUtils.putShort(buf, offset, operand);
	    offset += 2;
	    break;

	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
	return offset;
    }

    /**
     * Counts operand stack slots, with long and double taking two: lload pushes 2 and lstore pops
     * 2. ret and newarray leave the depth unchanged, since newarray pops the count and pushes the
     * array.
     */
    public int deltaStack() {
	switch (opcode) {
	case bipush:
	case sipush:
	case ldc:
	case ldc_w:
	case iload:
	case fload:
	case aload:
	    return 1;

	case ldc2_w:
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
	    
	case ret:
	case newarray:
	    return 0;
	    
	default:
	    throw new JWException("Unknown opcode with one operand: "+opcode);
	}
    }

}
