package com.sun.javawand.classfile;

/**
 * Synthetic attribute. It occurs in class file only if
 * it has no equivalent source code. This class is final.
 *
 */

public final class SyntheticAttr extends Attribute
{
	/**
	 * {@inheritDoc}.
	 */
	public final String getName() 
	{
		return SYNTHETIC_ATTRIBUTE;
	}

	/**
	 * {@inheritDoc}.
	 */
	public final int getLength() 
	{
		// The attribute carries no data after its name and length.
		return 0;
	}
}
