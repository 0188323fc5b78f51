/*
 * Models an int constant. Its four-byte value is read with readInt and written with writeInt after
 * a one-byte tag.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPInteger extends CPItem {
    int value;

    /** For loading from the stream. */
    CPInteger(DataInputStream src) throws java.io.IOException {
	// readInt treats the four big-endian bytes as signed, so bytes FF FF FF FF load as -1 and
	// writeInt puts them back unchanged.
	value = src.readInt();
    }

    public CPInteger(int value) {
	this.value = value;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// 4 byte value
	out.writeInt(value);
    }

    public final int getTag() {
	return CONSTANT_INTEGER;
    }

    public final int getLength() {
	// tag u1 + int value 4byte = 5
	return 5;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_Integer: " + value).getBytes());
    }
}
