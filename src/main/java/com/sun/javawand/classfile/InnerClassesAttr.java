/*
 * Holds the entries of an inner-classes attribute and moves them between a class file stream and
 * object form. read parses a u2 count followed by that many fixed-size entries, and write emits
 * the base class's part, then the count and the entries in stored order. Entries first hold raw
 * constant pool indexes. shortCrossClass turns them into class objects looked up in a
 * ClassFileCollection, resolveCP registers those classes and names with a ConstantPoolFormer, and
 * assignCPIndexes copies the former's indexes back so write emits current values. The entries are
 * therefore expected to pass through read, shortCrossClass, resolveCP, assignCPIndexes and write
 * in that order.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.util.WeakOrderVector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class
InnerClassesAttr extends Attribute
{
	/**
	 * Created only by read, since this class has no constructor that sets it, so read must run
	 * before any other method here.
	 */
	private WeakOrderVector classes;
	
	protected final void
	read(DataInputStream in, ConstantPool cp)	throws IOException
	{
		// Unsigned u2 count, from 0 to 65535; zero leaves an empty vector.
		int size = in.readUnsignedShort();
		classes = new WeakOrderVector(size);
		for (int i = 0; i < size; i++)
			classes.add(new ClassesEntry(in, cp));
	}

	protected final void
	write(DataOutputStream out, ConstantPool cp) throws IOException
	{
		super.write(out, cp);
		int size = classes.size();
		// writeShort keeps only the low 16 bits of size, matching the u2 count that read expects.
		out.writeShort(size);
		for (int i = 0; i < size; i++)
			((ClassesEntry) classes.get(i)).write(out);
	}
	
	public final String
	getName()
	{
		return INNERCLASSES_ATTRIBUTE;
	}
	
	/**
	 * Counts the body bytes as the u2 entry count plus eight per entry, so three entries give 2 +
	 * 3 * 8 = 26.
	 */
	public final int
	getLength()
	{
		// 8 = 4 (u2 x 2) + 4 (u2 x 2) 
		return 2 + classes.size() * 8;
	}
	
	/**
	 * Returns list of all inner classes in this compilation unit 
	 * represented as java.util.Enumeration of ClassesEntries.
	 */
	public final Enumeration 
	getClasses()
	{
		// Each element is a ClassesEntry, so callers cast what they take from the enumeration.
		return classes.elements();
	}

	public final void 
	addClass(ClassesEntry entry)
	{
		classes.add(entry);
	}

	public final void 
	removeClass(ClassesEntry entry)
	{
		classes.remove(entry);
	}

	protected final void
	shortCrossClass(ClassFileCollection collection, ConstantPool cp)
	{
		// Walks entries from last to first; each call only sets that entry's own class fields.
		for (int i = classes.size() - 1; i >= 0; i--)
			((ClassesEntry) classes.get(i)).shortCrossClass(collection, cp);
	}

	final void
	resolveCP(ConstantPoolFormer cpf)
	{
		// The base class registers its constants first, then each entry adds its classes and inner
		// name.
		super.resolveCP(cpf);
		for (int i = classes.size() - 1; i >= 0; i--)
			((ClassesEntry) classes.get(i)).resolveCP(cpf);
	}

	final void
	assignCPIndexes(ConstantPoolFormer cpf)
	{
		for (int i = classes.size() - 1; i >= 0; i--)
			((ClassesEntry) classes.get(i)).assignCPIndexes(cpf);
	}
	
	/**
	 * One inner-classes record of four u2 values, with each index paired with its resolved object
	 * or string. write emits only the index fields, so changes made through the setters reach the
	 * output only after resolveCP and assignCPIndexes have run.
	 */
	public static 
	final class ClassesEntry
	{
		private int inner_class_info_index;
		private ClassFileBase inner_class;
		
		private int outer_class_info_index;
		private ClassFileBase outer_class;
		
		private int inner_name_index;
		private String inner_name;
		
		/**
		 * Bit set of class access flags; the setters below turn single bits on or off in it.
		 */
		protected int inner_class_access_flags;
		
		/**
		 * Reads the four u2 values in the same order that write emits them. The class indexes stay
		 * as numbers until shortCrossClass, while the name is looked up at once.
		 */
		private ClassesEntry(DataInputStream in, ConstantPool cp)	throws IOException
		{
			inner_class_info_index = in.readUnsignedShort();
			outer_class_info_index = in.readUnsignedShort();
			inner_name_index = in.readUnsignedShort();
			inner_class_access_flags = in.readUnsignedShort();
			// Index 0 means the entry has no inner name, so inner_name stays null and no constant
			// pool lookup is made.
			if (inner_name_index != 0)
				inner_name = cp.getUtf8Bytes(inner_name_index);
		}
		
		private void
		write(DataOutputStream out)	throws IOException
		{
			out.writeShort(inner_class_info_index);
			out.writeShort(outer_class_info_index);
			out.writeShort(inner_name_index);
			out.writeShort(inner_class_access_flags);
		}
		
		public final boolean
		equals(Object o)
		{
			// Two entries are equal when their inner classes are equal; the outer class, the name
			// and the flags are not compared.
			return ((ClassesEntry) o).inner_class.equals(inner_class);
		}
		
		/** 
		 *	Gets inner class.
		 */
		public final ClassFileBase 
		getInnerClass()
		{
			return inner_class;
		}
		
		public final void
		setInnerClass(ClassFileBase inner_class)
		{
			// Replaces only the object. inner_class_info_index keeps its old value until
			// assignCPIndexes runs.
			this.inner_class = inner_class;	
		}
		 
		/**
		 *	Gets outer class, if it is the case an inner class.
		 */
		public final ClassFileBase
		getOuterClass()
		{
			return outer_class;
		}
		
		public final void
		setOuterClass(ClassFileBase outer_class)
		{
			this.outer_class = outer_class;	
		}
		 
		/**
		 *	Returns string representing the inner name of an inner class.
		 *
		 *	If the inner name index is 0, the class is anonymous and null is returned.
		 */
		public final String
		getInnerName()
		{
			return inner_name;
		}
		 
		public final void
		setInnerName(String inner_name)
		{
			this.inner_name = inner_name;	
		}

		public final boolean
		isPublic()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_PUBLIC) != 0;
		}

		public final void
		setPublic(boolean value)
		{
			// Setting ORs the bit in and clearing ANDs with its complement, so the other flag bits
			// are left unchanged and repeating either call changes nothing.
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_PUBLIC;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_PUBLIC;
		}

		public final boolean
		isPrivate()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_PRIVATE) != 0;
		}

		public final void
		setPrivate(boolean value)
		{
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_PRIVATE;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_PRIVATE;
		}

		public final boolean
		isProtected()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_PROTECTED) != 0;
		}

		public final void
		setProtected(boolean value)
		{
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_PROTECTED;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_PROTECTED;
		}

		public final boolean
		isStatic()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_STATIC) != 0;
		}

		public final void
		setStatic(boolean value)
		{
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_STATIC;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_STATIC;
		}

		public final boolean
		isFinal()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_FINAL) != 0;
		}

		public final void
		setFinal(boolean value)
		{
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_FINAL;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_FINAL;
		}

		public final boolean
		isInterface()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_INTERFACE) != 0;
		}

		public final void
		setInterface(boolean value)
		{
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_INTERFACE;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_INTERFACE;
		}

		public final boolean
		isAbstract()
		{
			return (inner_class_access_flags & ClassFileConstants.ACC_ABSTRACT) != 0;
		}

		public final void
		setAbstract(boolean value)
		{
			if (value)
				inner_class_access_flags |= ClassFileConstants.ACC_ABSTRACT;
			else
				inner_class_access_flags &= ~ClassFileConstants.ACC_ABSTRACT;
		}

		private void
		shortCrossClass(ClassFileCollection collection, ConstantPool cp)
		{
			// The inner class index is always resolved, but an outer index of 0 means no outer
			// class and leaves outer_class as it was.
			inner_class = collection.getFromClassName(cp.getClassName(inner_class_info_index));
			if (outer_class_info_index != 0)
				outer_class = collection.getFromClassName(cp.getClassName(outer_class_info_index));			
		}
		
		private void
		resolveCP(ConstantPoolFormer cpf)
		{
			// A null outer class or a null inner name is skipped, which mirrors the zero indexes
			// that read treats as absent.
			cpf.addClass(inner_class);
			if (outer_class != null)
				cpf.addClass(outer_class);
			if (inner_name != null)
				cpf.addString(inner_name);
		}
		
		private void
		assignCPIndexes(ConstantPoolFormer cpf)
		{
			inner_class_info_index = cpf.getIndex(inner_class);
			// A null outer class writes index 0, which read and shortCrossClass take to mean no
			// outer class.
			outer_class_info_index =  (outer_class != null 
										? cpf.getIndex(outer_class) 
										: 0);
			inner_name_index = (inner_name != null 
									? cpf.getIndex(inner_name) 
									: 0);
		}
	}
}
