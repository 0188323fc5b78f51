/*
 * Represents multianewarray, which adds a dimension count to the class reference handled by
 * ClassInstr.
 */
package com.sun.javawand.ir;

import com.sun.javawand.classfile.ClassFileBase;

public final class MultiANewArrayInstr extends ClassInstr {

    private int	dims;

    public MultiANewArrayInstr(ClassFileBase clazz, int dims) {
	super(multianewarray, clazz);
	this.dims = dims;
    }

    public final int getDimensions() {
	return dims;
    }

    public final int getLength() {
	return 4;
    }

    /**
     * The dimension count goes in the fourth byte, after the three bytes starting at offset. The
     * result is offset plus 4, whatever super.dump returned.
     */
    public final int dump(byte[] buf, int offset) {
	super.dump(buf, offset);
	buf[offset + 3] = (byte) dims;
	return offset + 4;
    }

    /**
     * Pops one count per dimension and pushes one array reference, so 3 dimensions give 1 - 3 =
     * -2.
     */
    public final int deltaStack() {
	return 1 - dims;
    }

}
