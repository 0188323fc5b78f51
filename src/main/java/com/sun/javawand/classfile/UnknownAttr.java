package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Unknown attribute. This is used for custom attributes
 * met while reading a class file; its contents are skipped.
 * You don't have to create it on your own.
 */

public final class UnknownAttr extends Attribute
{
	private String name;
	private int len;

	UnknownAttr (String name)
	{
		// The name is interned, so equal names share one String instance.
		this.name = name.intern ();
	}

	/**
	 * {@inheritDoc}.
	 */
	protected final void read(DataInputStream in, ConstantPool cp)
		throws IOException
	{
		// The four-byte length is kept for getLength; the body is skipped, not stored.
		len = in.readInt();
		in.skipBytes(len);
	}

	/**
	 * {@inheritDoc}.
	 */
	public final String getName() 
	{
		return name;
	}

	/**
	 * {@inheritDoc}.
	 */
	public final int getLength() 
	{
		return len;
	}
}
