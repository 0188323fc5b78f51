/*
 * Reads one class file from a stream into an editable model and writes it back out in the same
 * layout. The constructor consumes header, constant pool, class flags, this, super and interface
 * indices, fields, methods and attributes in file order, then checks the flags. Once every file of
 * a set is in a ClassFileCollection, shortCrossClass turns the raw pool indices into links to
 * ClassFileBase objects, and edits act on those links. Before writing, resolveCP registers this
 * class, its supertypes, members and attributes with a ConstantPoolFormer, and assignCPIndexes
 * stores the indices that write then emits; constructMIR builds control-flow graphs for method
 * code.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.JWException;
import com.sun.javawand.Options;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Logger;

public class ClassFile extends ClassFileBase
{
	/**
	 * Read only in the constructor, where its isWary setting decides whether inconsistent flags
	 * throw or get repaired.
	 */
	Options options;

	//class file version
	private int minorVersion;
	private int majorVersion;
	//Constant Pool
	private ConstantPool constantPool;

	//Index in the Constant Pool is used to extract this class
	//name (access structure info fo this class)
	private int thisClassIndex;
	//Index in the Constant Pool is used to extract parent class
	//name (access structure info for the parent class)
	private int superClassIndex;
	//indices in the constant Pool used to extract interfaces implementeld in this
	//class (access structure info for those interfaces)
	private int[] interfaces;
	/**
	 * Class-level attributes; entries the factory returns null for are dropped while reading, so
	 * write never emits them again.
	 */
	private WeakOrderVector attributes;

	/**
	 * Each read consumes bytes from the stream, so these steps must stay in file order. A wrong
	 * magic number throws NOT_A_CLASS_FILE. A version out of range throws
	 * UNSUPPORTED_CLASS_FILE_VERSION from checkVersion. A stream that ends early throws
	 * CLASS_FORMAT_ERROR.
	 */
	public ClassFile(Options opt, InputStream is) throws IOException
	{
		options = opt;
		DataInputStream in = new DataInputStream(is);

		try
		{
			if(in.readInt() != MAGIC)
				throw new JWException(JWException.NOT_A_CLASS_FILE);
			minorVersion = in.readUnsignedShort();
			majorVersion = in.readUnsignedShort();
			checkVersion();
			// The pool must be read before anything that holds pool indices, since fields, methods
			// and attributes are parsed against it.
			constantPool = new ConstantPool(this, in);
			// Stored in the inherited access field, so the is... tests and setters of
			// ClassFileBase read and change the same bits.
			access = in.readUnsignedShort();
			thisClassIndex = in.readUnsignedShort();
			superClassIndex = in.readUnsignedShort();
			// A count of zero gives an empty array, and write then emits a zero count.
			interfaces = new int[in.readUnsignedShort()];
			for(int i = 0; i < interfaces.length; i++)
				interfaces[i] = in.readUnsignedShort();

			int fieldsCount = in.readUnsignedShort();
			fields = new WeakOrderVector(fieldsCount);
			for(int i = 0; i < fieldsCount; i++)
			{
				Field f = new Field(in, constantPool);
				// The back link is set after parsing because the Field constructor only receives
				// the stream and the pool.
				f.classFile = this;
				fields.add(f);
			}

			int methodsCount = in.readUnsignedShort();
			methods = new WeakOrderVector(methodsCount);
			for(int i = 0; i < methodsCount; i++)
			{
				Method m = new Method(in, constantPool);
				m.classFile = this;
				methods.add(m);
			}

			int attrCount = in.readUnsignedShort();
			attributes = new WeakOrderVector(attrCount);
			for(int i = 0; i < attrCount; i++)
			{
				Attribute attr = AttributeFactory.createAttribute(in, constantPool);
				if(attr != null)
					attributes.add(attr);
			}
		}
		catch(EOFException e)
		{
			throw new JWException(JWException.CLASS_FORMAT_ERROR);
		}

		// Resolved after the try block so the pool is complete; getName and the warnings in
		// checkAccess depend on this value.
		thisClassName = constantPool.getClassName(thisClassIndex);
		// With the wary option off, this may set ACC_ABSTRACT on an interface instead of throwing.
		checkAccess(options.isWary());
		// Marks the class as fully known, so ClassFileBase.reflect skips it and
		// ClassFileCollection searches its members directly.
		reflected = true;
	}

	/**
	 * Emits the same sequence the constructor reads, so the output can be read back by the
	 * constructor; class indices come from reading or from the last assignCPIndexes call.
	 */
	public final void write(OutputStream os) throws IOException
	{
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(MAGIC);
		out.writeShort(minorVersion);
		out.writeShort(majorVersion);
		constantPool.write(out);
		out.writeShort(access);
		out.writeShort(thisClassIndex);
		out.writeShort(superClassIndex);

		// Writes the index array, not interfaceClasses, so addInterface and removeInterface show
		// up in the output only after resolveCP and assignCPIndexes.
		out.writeShort(interfaces.length);
		for(int i = 0, ic = interfaces.length; i < ic; i++)
			out.writeShort(interfaces[i]);

		out.writeShort(fields.size());
		for(int i = 0, ic = fields.size(); i < ic; i++)
			((Field)fields.get(i)).write(out, constantPool);

		out.writeShort(methods.size());
		for(int i = 0, ic = methods.size(); i < ic; i++)
			((Method)methods.get(i)).write(out, constantPool);

		out.writeShort(attributes.size());
		for(int i = 0, ic = attributes.size(); i < ic; i++)
			((Attribute)attributes.get(i)).write(out, constantPool);
	}

	public final int getMinorVersion()
	{
		return minorVersion;
	}

	public final void setMinorVersion(int version)
	{
		minorVersion = version;
	}

	public final int getMajorVersion()
	{
		return majorVersion;
	}

	public final void setMajorVersion(int version)
	{
		majorVersion = version;
	}

	public final ConstantPool getConstantPool()
	{
		return constantPool;
	}

	public final void setPublic(boolean isPublic)
	{
		access = isPublic ? (access | ACC_PUBLIC) : (access & ~ACC_PUBLIC);
	}

	public final void setFinal(boolean isFinal)
	{
		access = isFinal ? (access | ACC_FINAL) : (access & ~ACC_FINAL);
	}

	public final void setInterface(boolean isInterface)
	{
		if(isInterface)
			access |= ACC_INTERFACE;
		else
			access &= ~ACC_INTERFACE;
	}

	public final void setAbstract(boolean isAbstract)
	{
		if(isAbstract)
			access |= ACC_ABSTRACT;
		else
			access &= ~ACC_ABSTRACT;
	}

	public final void setSuperAccessFlag(boolean isSet)
	{
		access = isSet ? (access | ACC_SUPER) : (access & ~ACC_SUPER);
	}

	/**
	 * Only the name string changes; the written class index stays the same until assignCPIndexes
	 * runs.
	 */
	public final void setName(String name)
	{
		thisClassName = name;
	}

	public final void setSuperClass(ClassFileBase superClass)
	{
		this.superClass = superClass;
	}

	public final void addInterface(ClassFileBase interf)
	{
		interfaceClasses.add(interf);
	}
	
	public final void removeInterface(ClassFileBase interf)
	{
		interfaceClasses.remove(interf);
	}

	public final void addField(Field field)
	{
		fields.add(field);
	}

	public final void removeField(Field field)
	{
		fields.remove(field);
	}

	public final void addMethod(Method method)
	{
		methods.add(method);
	}

	public final void removeMethod(Method method)
	{
		methods.remove(method);
	}

	public final int getAttributesCount()
	{
		return attributes.size();
	}

	public final Enumeration getAttributes()
	{
		return attributes.elements();
	}

	public final Attribute getAttribute(String name)
	{
		return Attribute.getAttribute(attributes, name);
	}

	public final InnerClassesAttr getInnerClassAttr()
	{
		return (InnerClassesAttr)Attribute.getAttribute(attributes, INNERCLASSES_ATTRIBUTE);
	}

	public final void setInnerClassAttr(InnerClassesAttr attr)
	{
		if(attr == null)
			Attribute.removeAttributes(attributes, INNERCLASSES_ATTRIBUTE);
		else
			Attribute.setAttribute(attributes, attr);
	}

	public final boolean isSynthetic()
	{
		return Attribute.getAttribute(attributes, SYNTHETIC_ATTRIBUTE) != null;
	}

	public final void setSynthetic(boolean flag)
	{
		Attribute.setBoolAttribute(attributes, SYNTHETIC_ATTRIBUTE, flag);
	}

	public final SourceFileAttr getSourceFileAttr()
	{
		return (SourceFileAttr)Attribute.getAttribute(attributes, SOURCEFILE_ATTRIBUTE);
	}

	public final void setSourceFileAttr(SourceFileAttr attr)
	{
		if(attr == null)
			Attribute.removeAttributes(attributes, SOURCEFILE_ATTRIBUTE);
		else
			Attribute.setAttribute(attributes, attr);
	}

	public final boolean isDeprecated()
	{
		return Attribute.getAttribute(attributes, DEPRECATED_ATTRIBUTE) != null;
	}

	public final void setDeprecated(boolean flag)
	{
		Attribute.setBoolAttribute(attributes, DEPRECATED_ATTRIBUTE, flag);
	}

	/**
	 * Accepts every version from BOTTOM major.minor through TOP major.minor inclusive; with the
	 * constants given, 46.5 passes the first test, 45.3 passes the second, 48.0 passes the third
	 * and 48.1 or 44.0 throw.
	 */
	public final void checkVersion()
	{
		if(majorVersion > BOTTOM_BORDER_MAJOR_VERSION && majorVersion < TOP_BORDER_MAJOR_VERSION)
			return;
		if(majorVersion == BOTTOM_BORDER_MAJOR_VERSION && minorVersion >= BOTTOM_BORDER_MINOR_VERSION)
			return;
		if(majorVersion == TOP_BORDER_MAJOR_VERSION && minorVersion <= TOP_BORDER_MINOR_VERSION)
			return;

		throw new JWException(JWException.UNSUPPORTED_CLASS_FILE_VERSION,
				Integer.toString(majorVersion) + "." + Integer.toString(minorVersion));
	}
	
	/**
	 * The public form is always wary, so any inconsistent flag throws rather than being repaired.
	 */
	public final void checkAccess() {
		checkAccess(true);
	}

	/**
	 * An interface must be abstract and neither final nor ACC_SUPER; a class must not be both
	 * final and abstract; members are then checked against whether the owner is an interface.
	 */
	final void checkAccess(boolean isWary) {
		boolean isInterf = isInterface();

		if(isInterf) {
			if(!isAbstract()) {
				if(isWary) {
					throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface is not abstract.");
				} else {
					// In non-wary mode the missing ABSTRACT flag is set and processing continues,
					// so the written class differs from the input.
					Logger.global.warning("ABSTRACT flag is not set for interface " + getName() 
					+". Setting it explicitely.");
					setAbstract(true);
				}
			}
			// This check throws in both modes, unlike the abstract check above.
			if(isFinal() || isSuperAccessFlagSet()) {
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface is final or has ACC_SUPER flag set.");
			}
		} else {
			if(isFinal() && isAbstract()) {
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, "Class is both final and abstract.");
			}
		}

		for(int i = 0, sz = fields.size(); i < sz; i++) {
			((Field)fields.get(i)).checkAccess(isInterf);
		}
		for(int i = 0, sz = methods.size(); i < sz; i++) {
			((Method)methods.get(i)).checkAccess(isInterf,isWary);
		}
	}

	/**
	 * This method applies after finding all the classes in the set.
	 * It finds all the other classes and interfaces this class uses
	 * and completes the cross references between a Field or Method
	 * and its class, using the constantPool of this class.
	 *
	 * setup superClass
	 * setup all interfaces
	 * setup all fields
	 * setup all methods
	 * setup all attributes
	 */
	final void shortCrossClass(ClassFileCollection files) {
		// An index of zero means no superclass entry, and superClass is then left as it is.
		if(superClassIndex != 0) {
			superClass = files.getFromClassName(constantPool.getClassName(superClassIndex));
		}

		// Rebuilt from the raw indices each time, replacing any earlier list; names not yet known
		// to the collection become placeholder ClassFileBase objects.
		interfaceClasses = new WeakOrderVector(interfaces.length);

		for(int i = 0; i < interfaces.length; i++) {
			String name = constantPool.getClassName(interfaces[i]);
			interfaceClasses.add(files.getFromClassName(name));
		}

		for(int i = fields.size() - 1; i >= 0; i--) {
			((Field)fields.get(i)).shortCrossClass(files, constantPool);
		}
		for(int i = methods.size() - 1; i >= 0; i--) {
			((Method)methods.get(i)).shortCrossClass(files, constantPool);
		}

		for(int i = attributes.size() - 1; i >= 0; i--)
			((Attribute)attributes.get(i)).shortCrossClass(files, constantPool);
	}

	/**
	 * Only registers entries; nothing gets an index here, so assignCPIndexes must follow on the
	 * same former before write.
	 */
	public final void resolveCP(ConstantPoolFormer cpFormer) {
		cpFormer.addClass(this);

		if(superClass != null)
			cpFormer.addClass(superClass);

		for(int i = interfaceClasses.size() - 1; i >= 0; i--)
			cpFormer.addClass((ClassFileBase)interfaceClasses.get(i));

		for(int i = fields.size() - 1; i >= 0; i--)
			((Field)fields.get(i)).resolveCP(cpFormer);

		for(int i = methods.size() - 1; i >= 0; i--)
			((Method)methods.get(i)).resolveCP(cpFormer);

		for(int i = attributes.size() - 1; i >= 0; i--)
			((Attribute)attributes.get(i)).resolveCP(cpFormer);
	}

	public final void assignCPIndexes(ConstantPoolFormer cpFormer) {
		thisClassIndex = cpFormer.getIndex(this);
		// A missing superclass gives index zero, matching how the constructor and shortCrossClass
		// treat zero.
		superClassIndex = superClass != null ? cpFormer.getIndex(superClass) : 0;

		int ic = interfaceClasses.size();
		// The array is resized to the current interface links, so removed interfaces are dropped
		// from the output.
		interfaces = new int[ic];
		for(int i = 0; i < ic; i++) {
			interfaces[i] = cpFormer.getIndex(interfaceClasses.get(i));
		}

		for(int i = fields.size() - 1; i >= 0; i--)
			((Field)fields.get(i)).assignCPIndexes(cpFormer);

		for(int i = methods.size() - 1; i >= 0; i--)
			((Method)methods.get(i)).assignCPIndexes(cpFormer);

		for(int i = attributes.size() - 1; i >= 0; i--)
			((Attribute)attributes.get(i)).assignCPIndexes(cpFormer);
	}

	public final void constructMIR(ClassFileCollection files) {
		for(int i = methods.size() - 1; i >= 0; i--) {
			CodeAttr code = ((Method)methods.get(i)).getCodeAttr();
			// Methods without code are skipped, and a graph built earlier is kept, so calling this
			// again rebuilds nothing.
			if(code != null && code.getCFG() == null) {
				code.constructCFG(constantPool, files);
			}
		}
	}
}
