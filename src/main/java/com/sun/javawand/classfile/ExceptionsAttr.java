/*
 * Holds a method's Exceptions attribute in two forms: raw class indexes read from the stream, and
 * a WeakOrderVector of ClassFileBase objects. shortCrossClass builds the vector by resolving each
 * index to a class name and then to an object in the collection. resolveCP registers those
 * classes, and assignCPIndexes rebuilds the index table that write and getLength use. The
 * accessors, resolveCP and dump need the vector, so shortCrossClass must run first.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class ExceptionsAttr
extends Attribute
{
	protected final void read(DataInputStream in, ConstantPool cp)
	throws IOException {
		int cnt = in.readUnsignedShort();
		exceptionIndexTable = new int[cnt];
		for (int i = 0; i < cnt; i++)
			exceptionIndexTable[i] = in.readUnsignedShort();
	}

	protected final void write(DataOutputStream out, ConstantPool cp)
	throws IOException {
		super.write(out, cp);
		out.writeShort(exceptionIndexTable.length);
		for (int i = 0; i < exceptionIndexTable.length; i++)
			out.writeShort(exceptionIndexTable[i]);
	}

	// JavaWand Attribute methods =============================================

	public final String getName() {
		return EXCEPTIONS_ATTRIBUTE;
	}

	public final int getLength() {
		// A two-byte count plus two bytes per class, so three exceptions give 2 + 3*2 = 8.
		return 2+exceptionIndexTable.length*2;
	}

	// Semantics specific methods ==============================================

	public final Enumeration getExceptionTable() {
		return exceptionTable.elements();
	}

	public final void addException(ClassFileBase exception) {
		exceptionTable.add(exception);
	}

	public final void removeException(ClassFileBase exception) {
		exceptionTable.remove(exception);
	}

	protected final void shortCrossClass(ClassFileCollection cc, ConstantPool cp) {
		// The vector is rebuilt from the index table, so exceptions added earlier through
		// addException are lost.
		exceptionTable = new WeakOrderVector(exceptionIndexTable.length);
		String n;
		for (int i = 0; i < exceptionIndexTable.length; i++) {
			n = cp.getClassName(exceptionIndexTable[i]);
			exceptionTable.add(cc.getFromClassName(n));
		}
	}

	final void resolveCP(ConstantPoolFormer cpFormer) {
		super.resolveCP(cpFormer);
		// Classes are handed to the former from last to first.
		for (int i = exceptionTable.size()-1; i >= 0; i--)
			cpFormer.addClass((ClassFileBase)exceptionTable.get(i));
	}

	final void assignCPIndexes(ConstantPoolFormer cpFormer) {
		int cnt = exceptionTable.size();
		// The table is rebuilt from the vector's current size, so adds and removes change both
		// write and getLength.
		exceptionIndexTable = new int[cnt];
		for (int i = 0; i < cnt; i++)
			exceptionIndexTable[i] = cpFormer.getIndex(exceptionTable.get(i));
	}

	private int[] exceptionIndexTable;
	private WeakOrderVector exceptionTable;

	public void dump(OutputStream out) throws IOException {
		int cnt = exceptionTable.size();
		// This return is needed because the do-while below runs its body once before it tests the
		// count.
		if (cnt == 0) return;
		out.write("throws ".getBytes());
		int i = 0;
		ClassFileBase ce;
		do {
			if (i > 0) out.write(", ".getBytes());
			ce = (ClassFileBase)exceptionTable.get(i);
			out.write(ce.getName().getBytes());
		} while (++i != cnt);
	}
}
