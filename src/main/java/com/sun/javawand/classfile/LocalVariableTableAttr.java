/*
 * Holds the entries of a local variable table, where each entry ties a local variable slot and a
 * code range to a name and a descriptor. read parses a u2 count and ten-byte entries and turns the
 * name and descriptor indexes into strings at once. Before writing, resolveCP registers those
 * strings with a ConstantPoolFormer and assignCPIndexes stores their new indexes, so write emits
 * indexes that match the rebuilt pool. These three steps are expected to run in that order.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class
LocalVariableTableAttr extends Attribute
{
	/**
	 * Created only by read, so read must run before the other methods use it.
	 */
	private WeakOrderVector localVariableTable;
	
	protected final void
	read(DataInputStream in, ConstantPool cp) throws IOException
	{
		int size = in.readUnsignedShort();
		localVariableTable = new WeakOrderVector(size);
		for (int i = 0; i < size; i++)
			localVariableTable.add(new LocalVariableTableEntry(in, cp));
	}

	protected final void
	write(DataOutputStream out, ConstantPool cp) throws IOException
	{
		super.write(out, cp);
		int size = localVariableTable.size();
		out.writeShort(size);
		for (int i = 0; i < size; i++)
			((LocalVariableTableEntry) localVariableTable.get(i)).write(out);
	}
	
	public final String
	getName()
	{
		return LOCALVARIABLETABLE_ATTRIBUTE;
	}

	/**
	 * Counts the body bytes as the u2 count plus ten per entry for five u2 fields, so two entries
	 * give 2 + 2 * 10 = 22.
	 */
	public final int
	getLength()
	{
		// 10 = 2 (u2) + 2 (u2) + 2 (u2) + 2 (u2) + 2 (u2)
		return 2 + localVariableTable.size() * 10;
	}
	
	public final Enumeration
	getLocalVariableTable()
	{
		return localVariableTable.elements();
	}
	
	public final void
	addLocalVariable(LocalVariableTableEntry entry)
	{
		localVariableTable.add(entry);
	}
	
	public final void
	removeLocalVariable(LocalVariableTableEntry entry)
	{
		localVariableTable.remove(entry);
	}
	
	final void
	resolveCP(ConstantPoolFormer cpf)
	{
		super.resolveCP(cpf);
		// Base-class constants are registered first, then the name and descriptor of each entry.
		for (int i = localVariableTable.size() - 1; i >= 0; i--)
			((LocalVariableTableEntry) localVariableTable.get(i)).resolveCP(cpf);
	}
	
	final void
	assignCPIndexes(ConstantPoolFormer cpf)
	{
		for (int i = localVariableTable.size() - 1; i >= 0; i--)
			((LocalVariableTableEntry) localVariableTable.get(i)).assignCPIndexes(cpf);
	}
	
	/**
	 * One local variable record. The string fields are what the setters change, and the index
	 * fields are what write emits, so after edits the indexes must be refreshed by
	 * assignCPIndexes.
	 */
	public static final class
	LocalVariableTableEntry
	{
		private int start_pc;			// like LineNumberTable attr
		/**
		 * Number of code bytes, counted from start_pc, that the entry covers.
		 */
		private int length;
		
		private int name_index;				
		private String name;
		
		private int descriptor_index;
		private String descriptor;		//	field descriptor
		
		private int index;				//	index into local variable array
		
		/**
		 * Reads the five u2 values in the order that write emits them. Unlike an inner class name,
		 * the name and descriptor are always looked up, with no zero-index case.
		 */
		private LocalVariableTableEntry(DataInputStream in, ConstantPool cp) throws IOException
		{
			start_pc = in.readUnsignedShort();
			length = in.readUnsignedShort();
			name_index = in.readUnsignedShort();
			descriptor_index = in.readUnsignedShort();
			index = in.readUnsignedShort();
			
			this.name = cp.getUtf8Bytes(name_index);
			this.descriptor = cp.getUtf8Bytes(descriptor_index);
		}
		
		private void
		write(DataOutputStream out) throws IOException
		{
			out.writeShort(start_pc);
			out.writeShort(length);
			out.writeShort(name_index);
			out.writeShort(descriptor_index);
			out.writeShort(index);
		}
		
		public final boolean
		equals(Object o)
		{
			LocalVariableTableEntry lvte = (LocalVariableTableEntry) o;
			// Equal when both start_pc and the slot index match; name, descriptor and length are
			// not compared. Two entries at pc 0 in slot 1 with different names therefore compare
			// equal.
			return lvte.start_pc == start_pc && lvte.index == index;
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
		getLength()
		{
			return length;
		}
		
		public final void
		setLength(int length)
		{
			this.length = length;
		}
		
		public final String
		getName()
		{
			return name;
		}
		
		public final void
		setName(String name)
		{
			this.name = name;
		}
		
		public final String
		getDescriptor()
		{
			return descriptor;
		}
		
		public final void
		setDescriptor(String descriptor)
		{
			this.descriptor = descriptor;
		}
		
		public final int
		getIndex()
		{
			return index;
		}
		
		public final void
		setIndex(int index)
		{
			this.index = index;
		}
		
		private void
		resolveCP(ConstantPoolFormer cpf)
		{
			cpf.addString(name);
			cpf.addString(descriptor);
		}

		private void
		assignCPIndexes(ConstantPoolFormer cpf)
		{
			// Relies on resolveCP having added both strings to the same ConstantPoolFormer
			// beforehand.
			name_index = cpf.getIndex(name);
			descriptor_index = cpf.getIndex(descriptor);					
		}
	}
}
