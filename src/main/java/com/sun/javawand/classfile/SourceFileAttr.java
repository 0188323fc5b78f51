package com.sun.javawand.classfile;

import com.sun.javawand.alg.ConstantPoolFormer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * SourceFile attribute. This attributs occurs as a class
 * attribute only and gives name of the java source file
 * of that class.
 *
 */

public class SourceFileAttr extends Attribute
{
	private int sourceFileIndex;
	private String sourceFile;
		
	protected final void read(DataInputStream in, ConstantPool cp)
		throws IOException
	{
		// The name is resolved right away, and the index is kept so an unchanged attribute can be
		// written back as read.
		sourceFileIndex = in.readUnsignedShort();
		sourceFile = cp.getUtf8Bytes (sourceFileIndex);
	}
	
	protected final void write(DataOutputStream out, ConstantPool cp)
		throws IOException
	{
		super.write(out, cp);
		// This writes the stored index, not the name. After setSourceFile, assignCPIndexes must
		// run first or the old index is written.
		out.writeShort(sourceFileIndex);
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public final String getName() 
	{
		return SOURCEFILE_ATTRIBUTE;
	}

	/**
	 * {@inheritDoc}.
	 */
	public final int getLength() 
	{
		// The body is the single two-byte index written above.
		return 2;
	}

	/**
	 * Gets the SourceFile name of the class.
	 */
	public final String getSourceFile()
	{
		return sourceFile;
	}

	/**
	 * Sets the source file name of the class.
	 */
	public final void setSourceFile(String sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	/**
	 * {@inheritDoc}.
	 */
	final void resolveCP(ConstantPoolFormer cpf)
	{
		super.resolveCP(cpf);
		cpf.addString(sourceFile);
	}

	/**
	 * {@inheritDoc}.
	 */
	final void assignCPIndexes(ConstantPoolFormer cpf)
	{
		sourceFileIndex = cpf.getIndex(sourceFile);
	}

	/** 
	 * {@inheritDoc}.
	 */
	public void dump(OutputStream out)
		throws IOException
	{
		out.write(("/* compiled from " + sourceFile + " */\n").getBytes());
	}
}
