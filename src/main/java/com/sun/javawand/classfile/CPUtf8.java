package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Constant pool UTF-8 string item. The string is read and written in the
 * modified UTF-8 form of DataInputStream.readUTF and DataOutputStream.writeUTF.
 */
public class CPUtf8 extends CPItem {
    String bytes;

    /** For loading from the stream. */
    CPUtf8(DataInputStream src) throws java.io.IOException {
	// readUTF consumes the u2 length prefix itself. writeUTF throws UTFDataFormatException when
	// the encoded form exceeds 65535 bytes.
	bytes = src.readUTF();
    }

    public CPUtf8(String bytes) {
	this.bytes = bytes;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());
	// u2 length followed by the modified UTF-8 bytes
	out.writeUTF(bytes);
    }

    public final int getTag() {
	return CONSTANT_UTF8;
    }

    public final int getLength() {
	/* tag u1 and length of string in u2 */
	int size = 1 + 2;
	final int len = bytes.length();
	for (int i = 0; i < len; i++) {
	    char c = bytes.charAt(i);
	    if (c <= 0x7f && c != 0) {
		size += 1;
	    } else if (c <= 0x7ff) {
		size += 2;
	    } else {
		size += 3;
	    }
	}
	return size;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("CONSTANT_Utf8: " + '"' + bytes + '"').getBytes());
    }
}
