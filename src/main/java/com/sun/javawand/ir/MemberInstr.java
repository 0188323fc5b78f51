/*
 * Represents field access and method invocation instructions that name a class member. resolveCP
 * registers the matching kind of constant-pool reference with a ConstantPoolFormer. MIR2LIR later
 * stores the index that former reports into operand, and dump writes it. deltaStack derives the
 * stack effect from the member's slot sizes, and RefComparator orders these instructions by class,
 * member name and descriptor.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.Field;
import com.sun.javawand.classfile.Member;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.opcode.OpcodeInfo;

public final class MemberInstr extends ClassInstr {

    private Member	member;

    public MemberInstr(int opcode, ClassFileBase clazz, Member member) {
	super(opcode, clazz);
	this.member = member;
    }

    public final Member getMember() {
	return member;
    }

    /**
     * Field opcodes add a Fieldref, invokevirtual, invokespecial and invokestatic add a Methodref,
     * and invokeinterface adds an InterfaceMethodref. Any other opcode raises JWException.
     */
    public final void resolveCP(ConstantPoolFormer cpf) {
	switch(opcode) {
	case getstatic:
	case putstatic:
	case getfield:
	case putfield:
	    cpf.addFieldref(this);
	    return;

	case invokevirtual:
	case invokespecial:
	case invokestatic:
	    cpf.addMethodref(this);
	    return;

	case invokeinterface:
	    cpf.addInterfaceMethodref(this);
	    return;

	default:
	    throw new JWException("Unknown member access opcode: "+opcode);
	}
    }

    public final boolean isInvoke() {
	return OpcodeInfo.isInvoke(opcode);
    }

    public final Instr MIR2LIR(ConstantPoolFormer cpf) {
	operand = cpf.getIndex(this);
	return this;
    }

    public final int dump(byte[] buf, int offset) {
	offset = super.dump(buf, offset);
	// invokeinterface carries two more bytes after the index: the argument slot count taken from
	// getFullParameterSize, then a zero byte.
	if(opcode == invokeinterface) {
	    Method method = (Method)member;
	    buf[offset++] = (byte)(method.getFullParameterSize());
	    buf[offset++] = 0;      // padding...
	}
	return offset;
    }

    /**
     * For invokes the result is return size minus parameter size, minus one more for the receiver
     * unless the opcode is invokestatic. For example, return size 1 with parameter size 2 on
     * invokevirtual gives 1 - 2 - 1 = -2.
     */
    public final int deltaStack() {
	switch(opcode) {
	case invokevirtual:
	case invokespecial:
	case invokestatic:
	case invokeinterface:
	  Method m = (Method)member;
	  int delta = m.getReturnSize() - m.getParameterSize();
	  if(opcode != invokestatic) {
	      return delta - 1;
	  }
	  return delta;
	}

	// Only non-invoke opcodes reach this point, so member is cast to Field. A get pushes the
	// field's size and a put pops it, and the instance forms also pop the object reference.
	// getfield of a two-slot field therefore gives 2 - 1 = 1.
	Field f = (Field)member;


	int size = f.getSize();

	switch(opcode) {
	case getstatic:
	    return size;

	case putstatic:
	    return -size;

	case getfield:
	    return size - 1;

	case putfield:
	    return -size - 1;

	default:
	    throw new JWException("Unknown member access opcode: "+opcode);
	}
	
    }

    /**
     * Compares by the ClassInstr comparison first, then member name, then descriptor, so two
     * instructions compare equal only when all three match.
     */
    public static final class RefComparator extends ClassInstr.RefComparator {

	public final int compare(Object o0, Object o1) {
	    int res = super.compare(o0, o1);
	    if(res != 0) {
                return res;
            }
            
	    Member m0 = ((MemberInstr)o0).member, m1 = ((MemberInstr)o1).member;
	    
	    res = m0.getName().compareTo(m1.getName());
	    if(res != 0) {
                return res;
            }
            
	    res = m0.getDescriptor().compareTo(m1.getDescriptor());
	    return res;
	}
    }
    
    /**
     * A single shared instance, since the comparator holds no state.
     */
    public static final RefComparator refComparator = new RefComparator();

}
