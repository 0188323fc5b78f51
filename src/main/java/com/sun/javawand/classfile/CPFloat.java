/*
 * Models a float constant. Its four-byte value is read with readFloat and written with writeFloat
 * after a one-byte tag.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPFloat extends CPItem {
    float value;

    /** For loading from the stream. */
    CPFloat(DataInputStream src) throws java.io.IOException {
	value = src.readFloat();
    }

    public CPFloat(float value) {
	this.value = value;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// 4 byte value
	out.writeFloat(value);
    }

    public final int getTag() {
	return CONSTANT_FLOAT;
    }

    /**
     * The length is fixed at 5: one tag byte plus the four bytes writeFloat emits, which matches
     * what write puts out.
     */
    public final int getLength() {
	// tag u1 + float value 4byte = 5
	return 5;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_Float: " + value).getBytes());
    }
}
