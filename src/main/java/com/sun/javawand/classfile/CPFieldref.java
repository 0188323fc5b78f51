/*
 * A field reference constant. CPRef supplies the reading, writing, length and the
 * class.name:descriptor dump, so this class adds only its tag and a dump prefix.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPFieldref extends CPRef {
    /** For loading from the stream. */
    CPFieldref(DataInputStream src) throws java.io.IOException {
	super(src);
    }

    public CPFieldref(int classIndex, int nameAndTypeIndex) {
	super(classIndex, nameAndTypeIndex);
    }

    public final int getTag() {
	return CONSTANT_FIELDREF;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write("CONSTANT_Field".getBytes());
	super.dump(out, cp);
    }
}
