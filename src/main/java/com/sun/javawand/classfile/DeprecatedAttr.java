/*
 * A marker attribute with no body, so its length is zero.
 */
package com.sun.javawand.classfile;

public final class DeprecatedAttr
extends Attribute
{
	public final String getName() {
		return DEPRECATED_ATTRIBUTE;
	}

	public final int getLength() {
		return 0;
	}
}
