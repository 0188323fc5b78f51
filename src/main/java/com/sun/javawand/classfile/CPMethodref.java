/*
 * A method reference constant. CPRef supplies the reading, writing, length and dump body, so this
 * class adds only its tag and a dump prefix.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CPMethodref extends CPRef {
    /** For loading from the stream. */
    CPMethodref(DataInputStream src) throws java.io.IOException {
	super(src);
    }

    public CPMethodref(int classIndex, int nameAndTypeIndex) {
	super(classIndex, nameAndTypeIndex);
    }

    public final int getTag() {
	return CONSTANT_METHODREF;
    }

    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write("CONSTANT_Method".getBytes());
	super.dump(out, cp);
    }

}
