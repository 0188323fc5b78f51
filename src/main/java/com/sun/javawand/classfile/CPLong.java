/*
 * Models a long constant. Its eight-byte value is read with readLong and written with writeLong
 * after a one-byte tag.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPLong extends CPItem {
    long value;

    /** For loading from the stream. */
    CPLong(DataInputStream src) throws java.io.IOException {
	// readLong treats the eight big-endian bytes as signed, so a value read here is written back
	// by writeLong as the same bytes.
	value = src.readLong();
    }

    public CPLong(long value) {
	this.value = value;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// 8 byte value
	out.writeLong(value);
    }

    public final int getTag() {
	return CONSTANT_LONG;
    }

    public final int getLength() {
	// tag u1 + long value 8byte = 9
	return 9;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_Long: " + value).getBytes());
    }
}
