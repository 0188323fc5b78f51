/*
 * Holds a class constant as the pool index of its name entry. It is read from and written to the
 * stream as a tag byte followed by a u2 index, and its dump shows the name looked up in the pool.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPClass extends CPItem {
    /**
     * Points to a string.
     */
    int nameIndex;

    /** For loading from the stream. */
    CPClass(DataInputStream src) throws java.io.IOException {
	// The index is read unsigned, so values up to 65535 stay positive, and writeShort puts the
	// same two bytes back.
	nameIndex = src.readUnsignedShort();
    }

    public CPClass(int nameIndex) {
	this.nameIndex = nameIndex;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// u2 index
	out.writeShort(nameIndex);
    }

    public final int getTag() {
	return CONSTANT_CLASS;
    }

    public final int getLength() {
	// tag u1 + index u2 = 3
	return 3;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_Class: " + nameIndex).getBytes());
	out.write((" // " + cp.getUtf8Bytes(nameIndex)).getBytes());
    }
}
