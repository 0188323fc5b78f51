package com.sun.javawand.classfile;

import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Base class of the class file attributes. It gives the various attributes a
 * uniform handling when they are read, resolved against the constant pool and
 * written out.
 *
 * The constant pool entries an attribute needs are created by calling its
 * resolveCP method.
 */

public abstract class Attribute implements ClassFileConstants {
    /**
     * Read the attribute
     */
    protected void read(DataInputStream src, ConstantPool cp)
	    throws java.io.IOException {
	// default implementation
    }

    /**
     * Write the attribute
     */
    protected void write(DataOutputStream out, ConstantPool cp)
	    throws IOException {

	// attribute_name_index
	out.writeShort(cp.getUtf8Index(getName()));

	// attribute_length
	out.writeInt(getLength());
    }

    /**
     * Attribute name. That can be used to create unique attributes, although
     * that's not required in fact.
     */
    public abstract String getName();

    /**
     * @return the length of this attribute.
     */
    public abstract int getLength();

    /**
     * Does nothing by default.
     */
    protected void shortCrossClass(ClassFileCollection cfs, ConstantPool cp) {
    }

    /**
     * Default implementation. Takes care about the attribute name only. That is
     * valid for the very simple attributes.
     */
    void resolveCP(ConstantPoolFormer cpf) {
	// write looks up the attribute name with getUtf8Index, so the name is added here. An override
	// should add it as well.
	cpf.addString(getName());
    }

    /**
     * Does nothing by default.
     */
    void assignCPIndexes(ConstantPoolFormer cpf) {
    }

    /**
     * This is a helper "algorithmic" static method for getting an attributes
     * with a particular name in a vector of attributes.
     */
    static Attribute getAttribute(WeakOrderVector attrs, String name) {
	// Returns the first attribute with this name, or null when there is none or attrs is empty.
	int length = attrs.size();
	for (int i = 0; i < length; i++) {
	    Attribute a = (Attribute) attrs.get(i);
	    if (a.getName().equals(name)) {
		return a;
	    }
	}
	return null;
    }

    /**
     * Helper static method for getting all attributes with a particular name in
     * a vector of attributes.
     *
     * @return an enumeration that returns only attributes with a given name.
     */
    static Enumeration getAttributes(WeakOrderVector attrs, String name) {
	// Matches go into a separate vector. Removing from attrs later does not change what the
	// returned enumeration yields.
	WeakOrderVector vector = new WeakOrderVector();

	int length = attrs.size();
	for (int i = 0; i < length; i++) {
	    Attribute a = (Attribute) attrs.get(i);
	    if (a.getName().equals(name)) {
		vector.add(a);
	    }
	}

	return vector.elements();
    }

    /**
     * Helper static method for setting an attribute.
     */
    static void setAttribute(WeakOrderVector attrs, Attribute attr) {
	String name = attr.getName();
	int length = attrs.size();
	// Only the first attribute with this name is replaced, and later duplicates stay. If there is
	// no match, the attribute is appended at the end.
	for (int i = 0; i < length; i++) {
	    Attribute a = (Attribute) attrs.get(i);
	    if (a.getName().equals(name)) {
		// Replace old version with the new one.
		attrs.set(i, attr);
		return;
	    }
	}
	attrs.add(attr);
    }

    /**
     * Helper static method for handling the so called "short hand" Boolean
     * attributes like "synthetic" and "deprecated".
     */
    static void setBoolAttribute(WeakOrderVector attrs, String name,
	    boolean value) {
	if (value) {
	    // Ensure the attribute is set to a default value
	    Attribute attr = AttributeFactory.createAttribute(name, null);
	    setAttribute(attrs, attr);
	} else {
	    // Remove all attributes with this name.
	    removeAttributes(attrs, name);
	}
    }

    /**
     * Helper static method for removing all the attributes with a given name.
     */
    static void removeAttributes(WeakOrderVector attrs, String name) {
	// Walking from the end keeps the indices still to be visited valid after a removal.
	for (int i = attrs.size() - 1; i >= 0; i--) {
	    Attribute a = (Attribute) attrs.get(i);
	    if (a.getName().equals(name)) {
		attrs.remove(a);
	    }
	}
    }
}
