/*
 * Holds the code-offset to source-line pairs of a line number table attribute. read parses a u2
 * count and that many four-byte pairs, and write emits the base class's part followed by the count
 * and the pairs in stored order. Entries hold plain numbers with no constant pool references, so
 * this class has no resolve or index-assignment steps.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class
LineNumberTableAttr extends Attribute
{
	/**
	 * Created only by read, so read must run before the other methods use it.
	 */
	private WeakOrderVector lineNumberTable;
	
	protected final void
	read(DataInputStream in, ConstantPool cp) throws IOException
	{
		// Unsigned u2 count; zero gives an empty table.
		int size = in.readUnsignedShort();
		lineNumberTable = new WeakOrderVector(size);
		for (int i = 0; i < size; i++)
			lineNumberTable.add(new LineNumberTableEntry(in));
	}

	protected final void
	write(DataOutputStream out, ConstantPool cp) throws IOException
	{
		super.write(out, cp);
		int size = lineNumberTable.size();
		out.writeShort(size);
		for (int i = 0; i < size; i++)
			((LineNumberTableEntry) lineNumberTable.get(i)).write(out);
	}
	
	public final String
	getName()
	{
		return LINENUMBERTABLE_ATTRIBUTE;
	}

	/**
	 * Counts the body bytes as the u2 count plus four per pair, so five entries give 2 + 5 * 4 =
	 * 22.
	 */
	public final int
	getLength()
	{
		// 4 = 2 (u2) + 2 (u2)
		return 2 + lineNumberTable.size() * 4;
	}
	
	public final Enumeration
	getLineNumberTable()
	{
		return lineNumberTable.elements();
	}
	
	public final void
	addLineNumber(LineNumberTableEntry entry)
	{
		lineNumberTable.add(entry);
	}
	
	public final void
	removeLineNumber(LineNumberTableEntry entry)
	{
		lineNumberTable.remove(entry);
	}

	/**
	 * A single start_pc and line_number pair, read and written as two u2 values in that order.
	 */
	public static final class
	LineNumberTableEntry
	{
		private int start_pc;		//	The index into the code array at which the code for a 
									//	new line in the original source file begins.
		private int line_number;
		
		private LineNumberTableEntry(DataInputStream in) throws IOException
		{
			start_pc = in.readUnsignedShort();
			line_number = in.readUnsignedShort();
		}
		
		private void
		write(DataOutputStream out) throws IOException
		{
			out.writeShort(start_pc);
			out.writeShort(line_number);
		}
		
		public final boolean
		equals(Object o)
		{
			// Entries are equal when their start_pc values match, so two entries at pc 10 that
			// name different lines compare equal.
			return ((LineNumberTableEntry) o).start_pc == start_pc; 
		}

		public final int
		getStartPC()
		{
			return start_pc;
		}
		
		public final void
		setStartPC(int start_pc)
		{
			this.start_pc = start_pc;
		}
		
		public final int
		getLineNumber()
		{
			return line_number;
		}
		
		public final void
		setLineNumber(int line_number)
		{
			this.line_number = line_number;
		}
	}
}
