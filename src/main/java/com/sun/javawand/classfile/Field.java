/*
 * A field member that adds volatile and transient flag handling, ConstantValue attribute access, a
 * type size taken from the descriptor, and access-flag validation. Each flag accessor reads or
 * changes one bit of the inherited access word and leaves the other bits alone. checkAccess runs
 * the general Member check first, then the final-and-volatile conflict, then the interface-field
 * rules.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.JWException;

import java.io.DataInputStream;
import java.io.IOException;

public class Field
extends Member
{
	public Field(ClassFileBase base, String name, String descriptor) {
		super(base, name, descriptor);
	}

	public Field(ClassFileBase base, String name, String descriptor, int access) {
		super(base, name, descriptor, access);
	}

	// Reader constructor.
	Field(DataInputStream in, ConstantPool cp) throws IOException {
		super(in, cp);
	}

	// Semantics specific methods ==============================================

	public final boolean isVolatile() {
		return (access&ACC_VOLATILE) != 0;
	}

	public final void setVolatile(boolean v) {
		// Setting ORs the bit in, and clearing ANDs with its complement, so other flags are kept.
		if (v)
			access |= ACC_VOLATILE;
		else
			access &= ~ACC_VOLATILE;
	}

	public final boolean isTransient() {
		return (access&ACC_TRANSIENT) != 0;
	}

	public final void setTransient(boolean t) {
		if (t)
			access |= ACC_TRANSIENT;
		else
			access &= ~ACC_TRANSIENT;
	}

	public final ConstantValueAttr getConstantValueAttr() {
		// Returns whatever Attribute.getAttribute finds under the ConstantValue name, cast to this
		// type.
		return (ConstantValueAttr)Attribute.getAttribute(attributes, CONSTANTVALUE_ATTRIBUTE);
	}

	public final void setConstantValueAttr(ConstantValueAttr attr) {
		Attribute.setAttribute(attributes, attr);
	}

	/**
	 * Size of the field's type, as given by the first descriptor character.
	 */
	public final int getSize() {
		// Only the first descriptor character is used, so for an array descriptor such as "[J" the
		// '[' decides, not the element type.
		return Member.getSize(descriptor.charAt(0));
	}

	/**
	 * Checks the access flags for correctness.
	 * @throws com.sun.javawand.JWException when access check fails.
	 */
	public final void checkAccess(boolean inInterface) {
		// The general member checks run before the field-specific ones, so their errors are
		// reported first.
		checkAccess();
		if (isFinal() && isVolatile())
			throw new JWException
			(JWException.INCONSISTENT_ACCESS_FLAGS, "Field is both final and volatile.");
		if (inInterface) {
			if (!isPublic())
				throw new JWException
				(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface field is not public.");
			if (!isStatic())
				throw new JWException
				(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface field is not static.");
			if (!isFinal())
				throw new JWException
				(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface field is not final.");
			// Protected, private, volatile or transient.
			if ((access&0xc6) != 0)
				throw new JWException
				(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface field has forbidden flags set.");
		}
	}

	public final String accessToString()
	{
		// The field-only modifiers follow Member's text, and each ends with a space like the
		// inherited ones.
		String s = super.accessToString();
		if (isVolatile()) s += "volatile ";
		if (isTransient()) s += "transient ";
		return s;
	}
}
