/*
 * Shared layout for the field, method and interface method references. It holds a class index and
 * a name-and-type index, each read as an unsigned u2 and written after the subclass's tag, with a
 * fixed length of five bytes. Subclasses supply only the tag and a dump prefix.
 */
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CPRef extends CPItem {
    int classIndex;

    int nameAndTypeIndex;

    /** For loading from the stream. */
    CPRef(DataInputStream src) throws java.io.IOException {
	classIndex = src.readUnsignedShort();
	nameAndTypeIndex = src.readUnsignedShort();
    }

    CPRef(int classIndex, int nameAndTypeIndex) {
	this.classIndex = classIndex;
	this.nameAndTypeIndex = nameAndTypeIndex;
    }

    final void write(DataOutputStream out) throws IOException {
	// u1 tag
	out.writeByte(getTag());

	// u2 classIndex u2 nameAndTypeIndex
	out.writeShort(classIndex);
	out.writeShort(nameAndTypeIndex);
    }

    public final int getLength() {
	// tag u1 + classIndex u2 + nameAndTypeIndex u2 = 5
	return 5;
    }

    /**
     * Prints the two indexes and then class.name:descriptor, looked up through the pool. The
     * subclass prefix comes first, so a method shows as "CONSTANT_Methodref: 3 7 // ...".
     */
    public void dump(OutputStream out, ConstantPool cp) throws IOException {
	out.write(("ref: " + classIndex + " " + nameAndTypeIndex).getBytes());

	// comment
	out.write((" // " + cp.getClassName(classIndex)).getBytes());
	out.write('.');
	out.write(cp.getMemberName(nameAndTypeIndex).getBytes());
	out.write(':');
	out.write(cp.getMemberDescriptor(nameAndTypeIndex).getBytes());
    }
}
