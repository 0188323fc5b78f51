/*
 * Represents one instruction that pushes a constant, holding the value as an Object that is null,
 * a String or a boxed number. readMIR decodes any push opcode from raw code into such a value,
 * taking ldc operands from the constant pool. getType classifies the value by its runtime class,
 * getOpcode picks the shortest encoding for it, and MIR2LIR builds the matching low-level
 * instruction, fetching a pool index for ldc forms. deltaStack reports the stack words pushed.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.util.ArrayUtils;
import com.sun.javawand.util.ConstCollection;

/**
 * Represents a push constant instruction. 
 * The constant is defined by its type
 * and value. The type may be one of:
 * null reference, String reference, int, long,
 * float and double. The value is stored
 * as Object.
 *
 */

public final class Constant extends InstrBase
{
	private static final int
		REFERENCE = 1,
		INTEGER = 2,
		FLOAT = 3,
		LONG = 4,
		DOUBLE = 5;

	private Object value;

	public Constant (int i)
	{
		value = ConstCollection.getInt (i);
	}

	public Constant (long l)
	{
		value = new Long (l);
	}

	public Constant (float f)
	{
		value = new Float (f);
	}

	public Constant (double d)
	{
		value = new Double (d);
	}

	public Constant (Object o)
	{
		value = o;
	}

	static InstrBase readMIR (byte[] code, int offset, ConstantPool cp)
	{
		int opcode = code[offset] & 255;
		switch (opcode) {
			case aconst_null:
				// The value stays null; getOpcode and deltaStack test for null before calling
				// getType, which would otherwise report DOUBLE.
				return new Constant((Number) null);
			case iconst_m1:
				return new Constant(ConstCollection.im1);
			case iconst_0:
				return new Constant(ConstCollection.i0);
			case iconst_1:
				return new Constant(ConstCollection.i1);
			case iconst_2:
				return new Constant(ConstCollection.i2);
			case iconst_3:
				return new Constant(ConstCollection.i3);
			case iconst_4:
				return new Constant(ConstCollection.i4);
			case iconst_5:
				return new Constant(ConstCollection.i5);

			case lconst_0:
				return new Constant(ConstCollection.l0);
			case lconst_1:
				return new Constant(ConstCollection.l1);

			case fconst_0:
				return new Constant(ConstCollection.f0);
			case fconst_1:
				return new Constant(ConstCollection.f1);
			case fconst_2:
				return new Constant(ConstCollection.f2);

			case dconst_0:
				return new Constant(ConstCollection.d0);
			case dconst_1:
				return new Constant(ConstCollection.d1);

			case bipush:
				// The operand byte is signed and widens to int, so byte 0xFF gives -1.
				return new Constant(code[offset + 1]);
			case sipush:
				return new Constant(ArrayUtils.getShort(code, offset + 1));
			
			case ldc:
				// ldc holds a one-byte unsigned pool index.
				return new Constant (cp.getConstantValue (code [offset + 1] & 255));
			
			case ldc_w:
			case ldc2_w:
				// ldc_w and ldc2_w hold a two-byte unsigned pool index.
				int index = ArrayUtils.getUnsignedShort(code, offset + 1);
				return new Constant (cp.getConstantValue (index));

			default:
				throw new JWException ("Unknown push constant opcode: " + opcode);
		}
	}

	public final Object getValue()
	{
		return value;
	}

	public final int getType()
	{
		// Anything that is not a String, Integer, Float or Long falls through to DOUBLE, null
		// included.
		if (value instanceof String)
			return REFERENCE;
		else if (value instanceof Integer) 
			return INTEGER;
		else if (value instanceof Float)
			return FLOAT;
		else if (value instanceof Long)
			return LONG;
		else
			return DOUBLE;
	}

	public final int getOpcode()
	{
		if (value == null)
			return aconst_null;
		
		// A String is always loaded from the pool; MIR2LIR may still widen ldc to ldc_w.
		if (getType() == REFERENCE)
			return ldc;

		Number n = (Number) value;
		switch (getType ()) {
			case INTEGER:
				int i = n.intValue ();
				switch (i) {
					case -1: return iconst_m1;
					case  0: return iconst_0;
					case  1: return iconst_1;
					case  2: return iconst_2;
					case  3: return iconst_3;
					case  4: return iconst_4;
					case  5: return iconst_5;
				}
				// Values outside -1..5 take the smallest push form: 100 gives bipush, 1000 gives
				// sipush, 40000 gives ldc.
				if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE)
					return bipush;
				if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE)
					return sipush;
				return ldc;
			
			case FLOAT:
				// Only values equal under equals to the shared constant objects get a one-byte
				// opcode; other floats come from the pool.
				if (ConstCollection.f0.equals (n)) return fconst_0;
				if (ConstCollection.f1.equals (n)) return fconst_1;
				if (ConstCollection.f2.equals (n)) return fconst_2;
				return ldc;
			
			case DOUBLE:
				if (ConstCollection.d0.equals (n)) return dconst_0;
				if (ConstCollection.d1.equals (n)) return dconst_1;
				return ldc2_w;
		
			case LONG:
				long l = n.longValue ();
				// Only 0 and 1 have one-byte forms; every other long needs ldc2_w.
				if (l == 0)   return lconst_0;
				if (l == 1)   return lconst_1;
				return ldc2_w;
		}
		throw new JWException ("Unknown constant object: " + value);
	}

	/**
	 * {@inheritDoc}.
	 */
	public final Instr MIR2LIR (ConstantPoolFormer cpf)
	{
		int oc = getOpcode ();
		Instr i;
		switch (oc)
		{
			case aconst_null:
			case iconst_m1:
			case iconst_0:
			case iconst_1:
			case iconst_2:
			case iconst_3:
			case iconst_4:
			case iconst_5:
			case lconst_0:
			case lconst_1:
			case fconst_0:
			case fconst_1:
			case fconst_2:
			case dconst_0:
			case dconst_1:
				i = new Instr (oc);
				break;
			case bipush:
			case sipush:
				// bipush and sipush come only from the INTEGER branch of getOpcode, so value is an
				// Integer here.
				i = new Instr1(oc, (Integer) value);
				break;
			
			case ldc: // or ldc_w for a big index
				int index = cpf.getConstIndex (value);
				// ldc holds a one-byte index, so a pool index of 256 or more needs ldc_w; index
				// 300, for example, gives ldc_w.
				i = new Instr1 (index < 256 ? ldc : ldc_w, index);
				break;

			case ldc2_w:
				// ldc2_w always holds a two-byte index.
				i = new Instr1(ldc2_w, cpf.getConstIndex (value));
				break;

			default:
				throw new JWException ("Unknown push constant opcode: " + oc);
		}
		// The new instruction is handed to InstrBase.replace together with this and is also
		// returned.
		InstrBase.replace(this, i);
		return i;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public final int deltaStack()
	{
		// aconst_null pushes a single reference
		if (value == null)
			return 1;
		// A long or double takes two stack words, every other constant one.
		int t = getType();
		switch (t)
		{
			case REFERENCE:
			case INTEGER:
			case FLOAT:
				return 1;
			case LONG:
			case DOUBLE:
				return 2;
		}
		throw new JWException ("Unknown type of the constant: " + t);
	}
}
