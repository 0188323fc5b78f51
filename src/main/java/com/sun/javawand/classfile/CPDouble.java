/*
 * Models a double constant. Its eight-byte value is read with DataInputStream.readDouble and
 * written with writeDouble after a one-byte tag.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPDouble extends CPItem {
    double value;

    /** For loading from the stream. */
    CPDouble(DataInputStream src) throws java.io.IOException {
	value = src.readDouble();
    }

    public CPDouble(double value) {
	this.value = value;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// 8 byte value
	out.writeDouble(value);
    }

    public final int getTag() {
	return CONSTANT_DOUBLE;
    }

    /**
     * The length is fixed at 9 whatever the value. takesTwoEntries in CPItem still reports this
     * kind as using two pool slots.
     */
    public final int getLength() {
	// tag u1 + double value 8byte = 9
	return 9;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_Double: " + value).getBytes());
    }
}
