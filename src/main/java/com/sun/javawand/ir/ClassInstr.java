/*
 * Models bytecode instructions whose operand refers to a class through the constant pool, and
 * decodes field, method and class references from raw code. readMIR reads the opcode and a
 * two-byte pool index, resolves the named class through the ClassFileCollection, and builds a
 * MemberInstr, ClassInstr or MultiANewArrayInstr. For output, resolveCP registers the class with
 * the ConstantPoolFormer, MIR2LIR copies its pool index into operand, and dump writes the opcode
 * and that index, so the three run in that order. RefComparator sorts these instructions by class
 * name.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Member;
import com.sun.javawand.util.ArrayUtils;

import java.util.Comparator;

/**
 * Represents a low-level instruction referring to a
 * class file, such as new, anewarray, checkcast
 * and instanceof.
 *
 */

public class ClassInstr extends Instr1
{
	private ClassFileBase cf;
	
	public ClassInstr(int opcode, ClassFileBase cf)
	{
		// The operand stays 0 until MIR2LIR replaces it with the pool index of cf.
		super(opcode, 0);
		this.cf = cf;
	}

	// reads an instruction referring to a class or a member
	// through the constant pool
	static InstrBase readMIR(byte[] code, int offset, ConstantPool cp, ClassFileCollection ccf)
	{
		// Masking with 255 turns the signed byte into an opcode in 0..255; for example, byte -1
		// becomes 255.
		int opcode =code[offset] & 255;
		int index = ArrayUtils.getUnsignedShort (code, offset + 1);
		String className = null, memberName = null, memberDescriptor = null;
		switch (opcode) {
			case getstatic:
			case putstatic:
			case getfield:
			case putfield:
			case invokevirtual:
			case invokespecial:
			case invokestatic:
			case invokeinterface:
				className = cp.getRefClass (index);
				memberName = cp.getRefName (index);
				memberDescriptor = cp.getRefDescriptor (index);
				break;
			case new_:
			case checkcast:
			case instanceof_:
			case multianewarray:
			case anewarray:
				className = cp.getClassName (index);
				break;
			default:
				// Any opcode outside the two groups above has no class reference, so decoding
				// stops here.
				throw new JWException ("Unknown class reference opcode: " + opcode);
		}
		
		ClassFileBase cf = ccf.getFromClassName (className);
		Member m;
		switch (opcode) {
			case getstatic:
			case putstatic:
			case getfield:
			case putfield:
				m = ccf.getField (cf, memberName, memberDescriptor);
				return new MemberInstr (opcode, cf, m);
			
			case invokevirtual:
			case invokespecial:
			case invokestatic:
			case invokeinterface:
				m = ccf.getMethod (cf, memberName, memberDescriptor);
				return new MemberInstr (opcode, cf, m);
			
			case new_:
			case checkcast:
			case instanceof_:
			case anewarray:
				return new ClassInstr (opcode, cf);
			case multianewarray:
				// multianewarray carries one more unsigned byte, the dimension count, after its
				// two index bytes.
				int dim = code[offset + 3] & 255;
				return new MultiANewArrayInstr (cf, dim);
			default:
				throw new JWException (JWException.FATAL_ERROR);
		}
	}

	/**
	 * returns the class file associated with this instruction.
	 */
	public final ClassFileBase getClassFile()
	{
		return cf;
	}

	/**
	 * {@inheritDoc}.
	 */
	public void resolveCP(ConstantPoolFormer cpf)
	{
		cpf.addClass(cf);
	}

	/**
	 * {@inheritDoc}.
	 */
	public Instr MIR2LIR(ConstantPoolFormer cpf)
	{
		// Uses the index of the class that resolveCP added to the same former.
		operand = cpf.getIndex (cf);
		return this;
	}

	/**
	 * {@inheritDoc}.
	 */
	public int getLength()
	{
		// invokeinterface takes two more bytes
		return opcode != invokeinterface ? 3 : 5;
	}

	/**
	 * {@inheritDoc}.
	 */
	public int dump(byte[] b, int index)
	{
		b[index] = (byte) opcode;
		ArrayUtils.putShort(b, index + 1, operand);
		return index + 3;
	}

	/**
	 * {@inheritDoc}.
	 */
	public int deltaStack()
	{
		// Only new pushes a value without popping; checkcast, instanceof and anewarray leave the
		// depth unchanged, and any other opcode throws.
		switch (opcode) {
			case new_:
				return 1;

			case checkcast:
			case instanceof_:
			case anewarray:
				return 0;
			default:
				throw new JWException ("Unknown class reference opcode: " + opcode);
		}
	}
	
	/**
	 * Orders class instructions by the name of their class file.
	 */
	public static class RefComparator implements Comparator
	{
		public int compare (Object o1, Object o2)
		{
			// Both arguments must be ClassInstr, or the casts fail.
			return ((ClassInstr) o1).cf.getName().compareTo (((ClassInstr) o2).cf.getName());
		}
	}
}
