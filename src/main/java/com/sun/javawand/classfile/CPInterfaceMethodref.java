/*
 * An interface method reference constant. CPRef supplies the reading, writing, length and dump
 * body, so this class adds only its tag and the prefix that precedes CPRef's output.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPInterfaceMethodref extends CPRef {
    /** For loading from the stream. */
    CPInterfaceMethodref(DataInputStream src) throws java.io.IOException {
	super(src);
    }

    public CPInterfaceMethodref(int classIndex, int nameAndTypeIndex) {
	super(classIndex, nameAndTypeIndex);
    }

    public final int getTag() {
	return CONSTANT_INTERFACEMETHODREF;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write("CONSTANT_InterfaceMethod".getBytes());
	super.dump(out, cp);
    }
}
