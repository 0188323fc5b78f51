package com.sun.javawand.ir;

import com.sun.javawand.alg.ConstantPoolFormer;

/**
 * Represents a low-level iinc instruction. If the variable
 * index or the constant doesn't fit in a byte, the
 * instruction is turned into a wide iinc.
 *
 */
public class IIncInstr extends Instr1
{
	int constValue;

	/**
	 * Creates a new instruction that increments a given
	 * variable by a given constant.
	 */
	public IIncInstr(int var, int constInc)
	{
		this(iinc, var, constInc);
	}

	// creates the instruction with the given opcode
	IIncInstr(int opcode, int var, int constInc)
	{
		super(opcode, var);
		constValue = constInc;
	}

	/**
	 * Returns the constant value incremented by this
	 * instruction.
	 */
	public final int getConstValue()
	{
		return constValue;
	}

	/**
	 * {@inheritDoc}.
	 */
	public final Instr MIR2LIR(ConstantPoolFormer cpf)
	{
		// Plain iinc holds an unsigned byte index and a signed byte increment. For example,
		// variable 300 or increment 200 needs the wide form.
		if (operand >= 256 || constValue >= 128 || constValue < -128)
		{
			WideInstr wide = new WideInstr(iinc, operand, constValue);
			InstrBase.replace(this, wide);
			return wide;
		}
		else
			return this;
	}

	/**
	 * {@inheritDoc}.
	 */
	public int getLength()
	{
		// The three bytes are the opcode, the index byte and the increment byte.
		return 3;
	}

	/**
	 * {@inheritDoc}.
	 */
	public int dump(byte[] b, int index)
	{
		b[index] = (byte) iinc;
		b[index + 1] = (byte) operand;
		// Both values are truncated to one byte, so this form is only right when MIR2LIR kept it.
		b[index + 2] = (byte) constValue;
		return index + 3;
	}

	/**
	 * {@inheritDoc}.
	 */
	public int deltaStack()
	{
		return 0;
	}
}
