/*
 * A string constant that holds only the pool index of its text. It is read and written as a tag
 * byte plus a u2 index, and its dump shows the looked-up text in double quotes.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPString extends CPItem {
    /**
     * Points to a string.
     */
    int stringIndex;

    /** For loading from the stream. */
    CPString(DataInputStream src) throws java.io.IOException {
	stringIndex = src.readUnsignedShort();
    }

    public CPString(int stringIndex) {
	this.stringIndex = stringIndex;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// u2 index
	out.writeShort(stringIndex);
    }

    public final int getTag() {
	return CONSTANT_STRING;
    }

    public final int getLength() {
	// tag u1 + index u2 = 3
	return 3;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_String: " + stringIndex).getBytes());
	// The quotes wrap the text as it is, so any quotes or newlines inside the text appear
	// unescaped in the dump.
	out.write(" // \"".getBytes());
	out.write(cp.getUtf8Bytes(stringIndex).getBytes());
	out.write('"');
    }
}
