package com.sun.javawand.ir;

import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.util.ArrayUtils;

/**
 * Base of every instruction. Instructions of a basic block form a doubly linked list whose ends
 * hold null.
 */
public abstract class InstrBase implements Cloneable {

    private InstrBase prev, next;

    public final InstrBase getNext() {
	return next;
    }

    public final InstrBase getPrev() {
	return prev;
    }

    public final void insertAfter(InstrBase instr) {
	instr.prev = this;
	instr.next = next;
	if(next != null) {
	    next.prev = instr;
	}
	next = instr;
    }

    /**
     * Unlinks this instruction from both neighbours and clears its own links.
     */
    public final void remove() {
	if(prev != null) {
	    prev.next = next;
	}
	if(next != null) {
	    next.prev = prev;
	}
	prev = next = null;
    }

    /**
     * Cuts the list after this instruction, so both parts end in null.
     */
    public final void splitAfter() {
	if(next != null) {
	    next.prev = null;
	    next = null;
	}
    }

    /**
     * repl takes the place of old in its list.
     */
    public static void replace(InstrBase old, InstrBase repl) {
	repl.prev = old.prev;
	repl.next = old.next;
	if(old.prev != null) {
	    old.prev.next = repl;
	}
	if(old.next != null) {
	    old.next.prev = repl;
	}
	old.prev = old.next = null;
    }

    /**
     * A shallow copy that is not linked to anything.
     */
    public Object clone() {
	try {
	    InstrBase copy = (InstrBase) super.clone();
	    copy.prev = copy.next = null;
	    return copy;
	} catch(CloneNotSupportedException e) {
	    // Cannot happen, since this class implements Cloneable.
	    return null;
	}
    }

    public boolean isInvoke() {
	return false;
    }

    /**
     * Net change of the operand stack in words.
     */
    public abstract int deltaStack();

    /**
     * Lowers this instruction; a replacement takes its place in the list and is returned.
     */
    public abstract Instr MIR2LIR(ConstantPoolFormer cpf);

    /**
     * Decodes the non-control instruction at pc.
     */
    public static InstrBase readMIRInstr(byte[] code, int pc, ConstantPool cp, ClassFileCollection cfc) {
	int opcode = code[pc] & 0xff;
	if(opcode >= 0x01 && opcode <= 0x14) { // aconst_null .. ldc2_w
	    return Constant.readMIR(code, pc, cp);
	}
	if((opcode >= 0x15 && opcode <= 0x2d) // loads and their short forms
	   || (opcode >= 0x36 && opcode <= 0x4e) // stores and their short forms
	   || opcode == 0xa9 || opcode == 0xbc) { // ret, newarray
	    return Instr1.readMIR(code, pc);
	}
	switch(opcode) {
	case 0x84: // iinc
	    return new IIncInstr(code[pc + 1] & 0xff, code[pc + 2]);

	case 0xc4: // wide
	    int index = ArrayUtils.getUnsignedShort(code, pc + 2);
	    if((code[pc + 1] & 0xff) == 0x84) {
		return new IIncInstr(index, ArrayUtils.getShort(code, pc + 4));
	    }
	    return new Instr1(code[pc + 1] & 0xff, index);

	case 0xb2: // getstatic
	case 0xb3: // putstatic
	case 0xb4: // getfield
	case 0xb5: // putfield
	case 0xb6: // invokevirtual
	case 0xb7: // invokespecial
	case 0xb8: // invokestatic
	case 0xb9: // invokeinterface
	case 0xbb: // new
	case 0xbd: // anewarray
	case 0xc0: // checkcast
	case 0xc1: // instanceof
	case 0xc5: // multianewarray
	    return ClassInstr.readMIR(code, pc, cp, cfc);

	default:
	    return new Instr(opcode);
	}
    }
}
