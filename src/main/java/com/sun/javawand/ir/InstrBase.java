package com.sun.javawand.ir;

import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.opcode.Opcodes;
import com.sun.javawand.util.ArrayUtils;

/**
 * Base of every instruction. Instructions of a basic block form a doubly linked list whose ends
 * hold null.
 */
public abstract class InstrBase implements Cloneable, Opcodes {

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
	if(opcode >= aconst_null && opcode <= ldc2_w) {
	    return Constant.readMIR(code, pc, cp);
	}
	if((opcode >= iload && opcode <= aload_3) // loads and their short forms
	   || (opcode >= istore && opcode <= astore_3) // stores and their short forms
	   || opcode == ret || opcode == newarray) {
	    return Instr1.readMIR(code, pc);
	}
	switch(opcode) {
	case iinc:
	    return new IIncInstr(code[pc + 1] & 0xff, code[pc + 2]);

	case wide:
	    int index = ArrayUtils.getUnsignedShort(code, pc + 2);
	    if((code[pc + 1] & 0xff) == iinc) {
		return new IIncInstr(index, ArrayUtils.getShort(code, pc + 4));
	    }
	    return new Instr1(code[pc + 1] & 0xff, index);

	case getstatic:
	case putstatic:
	case getfield:
	case putfield:
	case invokevirtual:
	case invokespecial:
	case invokestatic:
	case invokeinterface:
	case new_:
	case anewarray:
	case checkcast:
	case instanceof_:
	case multianewarray:
	    return ClassInstr.readMIR(code, pc, cp, cfc);

	default:
	    return new Instr(opcode);
	}
    }
}
