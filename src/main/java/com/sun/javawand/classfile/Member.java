/*
 * Shared state and behaviour for fields and methods: the owning class, the access flags, the name,
 * the descriptor and a list of attributes. A member is either built from a name and descriptor or
 * read from a stream as a u2 access value, name index, descriptor index and attribute count
 * followed by the attributes, and write emits the same layout. Before writing, the same three
 * phases as the attributes run here: shortCrossClass passes the collection on to each attribute,
 * resolveCP registers the name, the descriptor and the attribute constants, and assignCPIndexes
 * stores the resulting indexes that write emits. The access flags are tested and changed with bit
 * masks, and accessibleFrom combines them with package and subclass checks.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A common base class for fields and methods.
 */
public abstract class
Member implements ClassFileConstants
{
	ClassFileBase classFile;

	protected int access;

	/**
	 * Set by read or by assignCPIndexes; a member built through the name-based constructors keeps
	 * 0 here until assignCPIndexes runs.
	 */
	private int name_index;		//	writing stuff
	String name;

	private int descriptor_index;
	String descriptor;

	WeakOrderVector attributes;

	Member(ClassFileBase classFile, String name, String descriptor)
	{
		this.classFile = classFile;
		this.name = name;
		this.descriptor = descriptor;
		this.attributes = new WeakOrderVector();
	}
	
	/**
	 * The flags are set after the delegated constructor, which leaves access at 0.
	 */
	Member(ClassFileBase classFile, String name, String descriptor, int access)
	{
		this(classFile, name, descriptor);
		this.access = access;
	}
	
	//	for reading
	Member(DataInputStream in, ConstantPool cp) throws IOException
	{
			// The three u2 header values must be read before the attributes, because they come
			// first in the stream.
			access = in.readUnsignedShort();
			name_index = in.readUnsignedShort();
			descriptor_index = in.readUnsignedShort();

			int attr_count = in.readUnsignedShort();
			attributes = new WeakOrderVector(attr_count);
			for (int i = 0; i < attr_count; i++)
			{
				Attribute attr = AttributeFactory.createAttribute(in, cp);
				// Attributes for which the factory returns null are dropped, so a later write can
				// emit a smaller count than was read.
				if (attr != null)
					attributes.add(attr);
			}

			name = cp.getUtf8Bytes(name_index);
			descriptor = cp.getUtf8Bytes(descriptor_index);
	}

	final void
	write(DataOutputStream out, ConstantPool cp) throws IOException
	{
		out.writeShort(access);
		out.writeShort(name_index);
		out.writeShort(descriptor_index);
		int size = attributes.size();
		out.writeShort(size);
		for (int i = 0; i < size; i++)
			((Attribute) attributes.get(i)).write(out, cp);
	}
	
	/**
	 * Returns true if the name and descriptor Strings are 
	 * the same in both. This can be used to determine overriding. 
	 */
	public final boolean
	corresponds(String name, String descriptor)
	{
		// Both parts must match, so the same name with a different descriptor, such as an
		// overload, does not correspond.
		return this.name.equals(name) && 
				this.descriptor.equals(descriptor);
	}

	public final boolean
	corresponds(Method m)
	{
		return corresponds(m.getName(), m.getDescriptor());
	}

	static Member
	getCorrespondingMember(WeakOrderVector objs, String name, String descriptor)
	{
		// Scans from the end, so if several members match, the one latest in the vector is
		// returned; null means no match.
		for (int i = objs.size() - 1; i >= 0; i--)
		{
			Member member = (Member) objs.get(i);
			if (member.corresponds(name, descriptor))
				return member;
		}
		return null;
	}
	
	
	public final ClassFileBase
	getDeclaringClass()
	{
		return classFile;
	}
	
	public final boolean
	isPublic()
	{
		return (access & ACC_PUBLIC) != 0;
	}
	
	public final boolean
	isPrivate()
	{
		return (access & ACC_PRIVATE) != 0;
	}
	
	public final boolean
	isProtected()
	{
		return (access & ACC_PROTECTED) != 0;
	}
	
	public final boolean
	isPackage()
	{
		// Reports package access when no bit of the ACC_PACKAGE mask is set.
		return (access & ACC_PACKAGE) == 0;		
	}

	public final void
	setAccess(int acc_flag)
	{
		// Clears every bit in the ACC_PACKAGE mask before ORing in the new flag, so the new
		// visibility replaces the old one instead of adding to it, while bits outside the mask are
		// kept.
		access &= ~ACC_PACKAGE;
		access |= acc_flag;
	}

	public final boolean
	accessibleFrom(ClassFileBase from)
	{
		// The checks run from widest to narrowest visibility. Protected allows the same package or
		// a subclass, package allows only the same package, and the remaining case allows only the
		// declaring class itself, compared by identity.
		if (isPublic())
			return true;
		else if (isProtected())
			return from.fromSamePackage(classFile) || from.isSubClassOf(classFile);
		else if (isPackage())
			return from.fromSamePackage(classFile);
		else
			return from == classFile;
	}
	
	public final boolean
	isStatic()
	{
		return (access & ACC_STATIC) != 0;		
	}
	
	public final void
	setStatic(boolean value)
	{
		if (value)
			access |= ACC_STATIC;
		else
			access &= ~ACC_STATIC;
	}
	
	public final boolean
	isFinal()
	{
		return (access & ACC_FINAL) != 0;	
	}
	
	public final void
	setFinal(boolean value)
	{
		if (value)
			access |= ACC_FINAL;
		else
			access &= ~ACC_FINAL;
	}
	
	public final String
	getName()
	{
		return name;
	}
	
	public final void
	setName(String name)
	{
		this.name = name;
	}
	
	public final String
	getDescriptor()
	{
		return descriptor;
	}

	public final void
	setDescriptor(String descriptor)
	{
		this.descriptor = descriptor;
	}


	public final String
	getFullName()
	{		
		return name + ":" + descriptor;
	}
	
	public final int
	getAttributesCount()
	{
		return attributes.size();
	}
		
	public final Enumeration
	getAttributes()
	{
		return attributes.elements();
	}
	
	/**
	 * Convenience method to determine whether the attribute Synthetic is 
	 * on or not.
	 */
	public final boolean
	isSynthetic()
	{
		return Attribute.getAttribute(attributes, SYNTHETIC_ATTRIBUTE) != null;
	}
	
	public final void
	setSynthetic(boolean value)
	{
		Attribute.setBoolAttribute(attributes, SYNTHETIC_ATTRIBUTE, value);
	}
	
	/**
	 *	Convenience method to determine whether the attribute Deprecated is 
	 *	on or not.
	 */
	public final boolean
	isDeprecated()
	{
		return Attribute.getAttribute(attributes, DEPRECATED_ATTRIBUTE) != null;
	}
	
	public final void
	setDeprecated(boolean value)
	{
		Attribute.setBoolAttribute(attributes, DEPRECATED_ATTRIBUTE, value);
	}
	
	public static int
	getSize(char sig)
	{
		// Long and double values take two local-variable or operand-stack slots, and every other
		// type takes one.
		if (sig == LONG_TYPE || sig == DOUBLE_TYPE)
			return 2;
		else
			return 1;	
	}
	
	final void
	checkAccess()
	{
		// Counts how many of the public, private and protected flags are set.
		int acc = 0;
		if (this.isPublic())
			acc++;
		if (this.isPrivate())
			acc++;
		if (this.isProtected())
			acc++;
		
		// Zero bits set is package access and passes; two or more throws
		// INCONSISTENT_ACCESS_FLAGS.
		if (acc > 1)
			throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS,
								"Member has several access flags set simultaneously.");		
	}

	final void
	shortCrossClass(ClassFileCollection allClasses, ConstantPool cp)
	{
		for (int i = attributes.size() - 1; i >= 0; i--)
			((Attribute) attributes.get(i)).shortCrossClass(allClasses, cp);
	}
	
	final void
	resolveCP(ConstantPoolFormer cpf)
	{
		// The member's own strings are registered before those of its attributes; assignCPIndexes
		// later reads their indexes from the same former.
		cpf.addString(name);
		cpf.addString(descriptor);
		
		for (int i = attributes.size() - 1; i >= 0; i--)
			((Attribute) attributes.get(i)).resolveCP(cpf);
	}
	
	final void
	assignCPIndexes(ConstantPoolFormer cpf)
	{
		name_index = cpf.getIndex(name);
		descriptor_index = cpf.getIndex(descriptor);

		for (int i = attributes.size() - 1; i >= 0; i--)
			((Attribute) attributes.get(i)).assignCPIndexes(cpf);
	}
	
	
	// Converts access flags value to String.
	String
	accessToString()
	{
		// Appends the modifiers in a fixed order, each followed by a space. A non-empty result
		// therefore ends with a space, and a package-access member with no static or final flag
		// gives an empty string.
		String access = "";
		if (isPublic())
			access += "public ";
		if (isPrivate())
			access += "private ";
		if (isProtected())
			access += "protected ";
		if (isStatic())
			access += "static ";
		if (isFinal())
			access += "final ";

		return access;
	}

}
