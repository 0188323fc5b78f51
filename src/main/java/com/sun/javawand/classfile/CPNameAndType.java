/*
 * Pairs a member name index with a descriptor index. The pair is written as a tag byte and then
 * two u2 values in the order they were read, and dumped with both strings looked up in the pool.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPNameAndType extends CPItem {
    int nameIndex;

    int descriptorIndex;

    /** For loading from the stream. */
    CPNameAndType(DataInputStream src) throws java.io.IOException {
	// The name comes before the descriptor in the stream, and write keeps that order; swapping
	// either pair of lines would transpose the two indexes.
	nameIndex = src.readUnsignedShort();
	descriptorIndex = src.readUnsignedShort();
    }

    public CPNameAndType(int nameIndex, int descriptorIndex) {
	this.nameIndex = nameIndex;
	this.descriptorIndex = descriptorIndex;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// u2 name index, u2 descriptor index
	out.writeShort(nameIndex);
	out.writeShort(descriptorIndex);
    }

    public final int getTag() {
	return CONSTANT_NAMEANDTYPE;
    }

    public final int getLength() {
	// tag u1 + nameIndex u2 + descriptorIndex u2 = 5
	return 5;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write("CONSTANT_NameAndType: ".getBytes());
	out.write((nameIndex + " " + descriptorIndex).getBytes());
	out.write(" // ".getBytes());
	// The name and descriptor are printed back to back with no separator, so main with
	// ([Ljava/lang/String;)V shows as main([Ljava/lang/String;)V.
	out.write(cp.getUtf8Bytes(nameIndex).getBytes());
	out.write(cp.getUtf8Bytes(descriptorIndex).getBytes());
    }
}
