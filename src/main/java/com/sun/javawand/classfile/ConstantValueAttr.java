/*
 * Holds a field's ConstantValue attribute. read turns the stored pool index into a wrapper object
 * or string through ConstantPool.getConstantValue, and write emits only the index. When the value
 * is edited, resolveCP must register it with a ConstantPoolFormer and assignCPIndexes must fetch
 * its new index before write. Otherwise write emits the old index.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.alg.ConstantPoolFormer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ConstantValueAttr
extends Attribute
{
	protected final void read(DataInputStream in, ConstantPool cp)
	throws IOException {
		constantValueIndex = in.readUnsignedShort();
		constantValue = cp.getConstantValue(constantValueIndex);
	}

	protected final void write(DataOutputStream out, ConstantPool cp)
	throws IOException {
		super.write(out, cp);
		out.writeShort(constantValueIndex);
	}

	// JavaWand Attribute methods =============================================

	public final String getName() {
		return CONSTANTVALUE_ATTRIBUTE;
	}

	public final int getLength() {
		// The body is a single two-byte pool index.
		return 2;
	}

	// Semantics specific methods ==============================================

	public final Object getConstantValue() {
		return constantValue;
	}

	public final void setConstantValue(Object constantValue) {
		this.constantValue = constantValue;
	}

	final void resolveCP(ConstantPoolFormer cpFormer) {
		super.resolveCP(cpFormer);
		cpFormer.addConst(constantValue);
	}

	final void assignCPIndexes(ConstantPoolFormer cpFormer) {
		// This replaces the index read from the old pool with the value's position in the pool the
		// former built.
		constantValueIndex = cpFormer.getConstIndex(constantValue);
	}

	private int constantValueIndex;
	private Object constantValue;

	public void dump(OutputStream out) throws IOException {
		// Strings are quoted so that a string constant "5" prints differently from the integer 5.
		if (constantValue instanceof String) {
			out.write(("\""+constantValue+"\"").getBytes());
		} else {
			out.write(constantValue.toString().getBytes());
		}
	}
}
