package com.sun.javawand.classfile;

import com.sun.javawand.JWException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Constant pool item.
public abstract class CPItem implements ClassFileConstants {
    /**
     * The u1 tag selects the entry type, and each constructor consumes the rest of its entry. An
     * unknown tag throws after the tag byte has been read.
     */
    final static CPItem read(DataInputStream srs) throws java.io.IOException {

	// u1 tag
	int tag = srs.readUnsignedByte();
	switch (tag) {
	case CONSTANT_Utf8:
	    return new CPUtf8(srs);
	case CONSTANT_Integer:
	    return new CPInteger(srs);
	case CONSTANT_Float:
	    return new CPFloat(srs);
	case CONSTANT_Long:
	    return new CPLong(srs);
	case CONSTANT_Double:
	    return new CPDouble(srs);
	case CONSTANT_Class:
	    return new CPClass(srs);
	case CONSTANT_String:
	    return new CPString(srs);
	case CONSTANT_Fieldref:
	    return new CPFieldref(srs);
	case CONSTANT_Methodref:
	    return new CPMethodref(srs);
	case CONSTANT_InterfaceMethodref:
	    return new CPInterfaceMethodref(srs);
	case CONSTANT_NameAndType:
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
     * Long and Double occupy two pool indices, and the second one is unusable. For example, a Long
     * at index 5 puts the next entry at 7.
     */
    public final boolean takesTwoEntries() {
	int tag = getTag();
	return tag == CONSTANT_Double || tag == CONSTANT_Long;
    }

    public abstract void dump(OutputStream out, ConstantPool cp)
	    throws IOException;
}
