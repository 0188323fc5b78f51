/*
 * Base of the constant pool entries. read consumes one unsigned tag byte and hands the stream to
 * the matching subclass's stream constructor, which reads the rest of the entry. Each kind
 * supplies write, getTag, getLength and dump.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.JWException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Constant pool item.
public abstract class CPItem implements ClassFileConstants {
    final static CPItem read(DataInputStream srs) throws java.io.IOException {

	// u1 tag
	int tag = srs.readUnsignedByte();
	// An unmatched tag throws JWException with the stream left just past that tag byte, and the
	// exception ends the read.
	switch (tag) {
	case CONSTANT_UTF8:
	    return new CPUtf8(srs);
	case CONSTANT_INTEGER:
	    return new CPInteger(srs);
	case CONSTANT_FLOAT:
	    return new CPFloat(srs);
	case CONSTANT_LONG:
	    return new CPLong(srs);
	case CONSTANT_DOUBLE:
	    return new CPDouble(srs);
	case CONSTANT_CLASS:
	    return new CPClass(srs);
	case CONSTANT_STRING:
	    return new CPString(srs);
	case CONSTANT_FIELDREF:
	    return new CPFieldref(srs);
	case CONSTANT_METHODREF:
	    return new CPMethodref(srs);
	case CONSTANT_INTERFACEMETHODREF:
	    return new CPInterfaceMethodref(srs);
	case CONSTANT_NAMEANDTYPE:
	    return new CPNameAndType(srs);
	default:
	    throw new com.sun.javawand.JWException(
		    "Unknown constant pool tag: " + tag);
	}
    }

    abstract void write(DataOutputStream out) throws IOException;

    abstract public int getTag();

    public abstract int getLength();

    /**
     * True only for long and double tags, the two kinds that each occupy two slots in a class file
     * constant pool.
     */
    public final boolean takesTwoEntries() {
	int tag = getTag();
	return tag == CONSTANT_DOUBLE || tag == CONSTANT_LONG;
    }

    public abstract void dump(OutputStream out, ConstantPool cp)
	    throws IOException;
}
