package com.sun.javawand.classfile;

import com.sun.javawand.JWException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Method class as defined in class file format. Besides the
 * access flags, there are several convenience functions for
 * getting the common method attributes and the parameters
 * described by the method descriptor.
 */

public class Method extends Member
{
	public Method(ClassFileBase classFile, String name, String descriptor)
	{
		super(classFile, name, descriptor);
	}

	public Method(ClassFileBase classFile, String name, String descriptor, int access)
	{
		super(classFile, name, descriptor, access);
	}

	Method(DataInputStream in, ConstantPool cp)
		throws IOException
	{
		super(in, cp);
	}

	/**
	 * Returns the SYNCHRONIZED flag.
	 *
	 * @see #setSynchronized setSynchronized
	 */
	public final boolean isSynchronized()
	{
		return (access & ACC_SYNCHRONIZED) != 0;
	}

	/**
	 * Sets the SYNCHRONIZED flag.
	 *
	 * @see #isSynchronized isSynchronized
	 */
	public final void setSynchronized(boolean b)
	{
		// Only this bit changes; the other access flags are kept.
		if (b)
			access |= ACC_SYNCHRONIZED;
		else
			access &= ~ACC_SYNCHRONIZED;
	}

	/**
	 * Returns the NATIVE flag.
	 *
	 * @see #setNative setNative
	 */
	public final boolean isNative()
	{
		return (access & ACC_NATIVE) != 0;
	}

	/**
	 * Sets the NATIVE flag.
	 *
	 * @see #isNative isNative
	 */
	public final void setNative(boolean b)
	{
		access = b ? (access | ACC_NATIVE)
			: (access & ~ACC_NATIVE);
	}

	/**
	 * Returns the ABSTRACT flag.
	 *
	 * @see #setAbstract setAbstract
	 */
	public final boolean isAbstract()
	{
		return (access & ACC_ABSTRACT) != 0;
	}

	/**
	 * Sets the ABSTRACT flag.
	 *
	 * @see #isAbstract isAbstract
	 */
	public final void setAbstract(boolean b)
	{
		if (b)
			access |= ACC_ABSTRACT;
		else
			access &= ~ACC_ABSTRACT;
	}

	/**
	 * Returns the STRICTFP flag.
	 *
	 * @see #setStrictFP setStrictFP
	 */
	public final boolean isStrictFP()
	{
		return (access & ACC_STRICT) != 0;
	}

	/**
	 * Sets the STRICTFP flag.
	 *
	 * @see #isStrictFP isStrictFP
	 */
	public final void setStrictFP(boolean b)
	{
		access = b ? (access | ACC_STRICT)
			: (access & ~ACC_STRICT);
	}

	/**
	 * Returns true if this method's name is "<init>"
	 * Such a method is instance "constructor".
	 */
	public final boolean isInit()
	{
		return name.equals("<init>");
	}

	/**
	 * Returns true if this method's name is "<clinit>"
	 * Such a method is class static "constructor".
	 */
	public final boolean isClInit()
	{
		return name.equals("<clinit>");
	}

	/**
	 * Gets the Code attribute of this method.
	 */
	public final CodeAttr getCodeAttr()
	{
		return (CodeAttr) Attribute.getAttribute(attributes, CODE_ATTRIBUTE);
	}

	/**
	 * Sets a code for this method.
	 */
	public final void setCodeAttr(CodeAttr code)
	{
		Attribute.setAttribute(attributes, code);
	}

	/**
	 * Gets the Exceptions attribute of this method.
	 */
	public final ExceptionsAttr getExceptionsAttr()
	{
		return (ExceptionsAttr) Attribute.getAttribute(attributes, EXCEPTIONS_ATTRIBUTE);
	}

	/**
	 * Sets the Exception attribute for this method.
	 */
	public final void setExceptionsAttr(ExceptionsAttr exceptions)
	{
		Attribute.setAttribute(attributes, exceptions);
	}

	// This function returns the index of the parameter immediately
	// following the one starting at index (index 0 being the '(' of
	// the descriptor). If there is no following parameter, 0 is returned.
	private int nextParam(int index)
	{
		// first, skip the array dimensions
		char c;
		// A parameter never starts at index 0, where the '(' sits, so 0 can mean "no next
		// parameter". For "(I[JLjava/lang/String;)V", calls from 0, 1, 2 and 4 return 1, 2, 4 and
		// 0.
		while ((c = descriptor.charAt(index++)) == ARRAY_TYPE)
			;

		// an object type runs up to the next ';'
		if (c == INSTANCE_TYPE)
			while (descriptor.charAt(index++) != ';')
				;

		// If the next param is ')', that's the end
		return (descriptor.charAt(index) == ')') ? 0 : index;
	}

	/**
	 * Returns the number of paremeters of this method.
	 * This is simply the number of items in method descriptor.
	 */
	public final int getNumberOfParameters()
	{
		// Starting at 0 makes the first call step over the '(' to the first parameter. For "()V"
		// the first call already returns 0, giving 0 parameters.
		int n = 0, index = 0;
		while ((index = nextParam(index))!=0)
			n++;
		return n;
	}

	/**
	 * Returns the number of paremeters of this method
	 * including<code>this</code> pointer. This is
	 * exactly the same as getNumberOfParameters in case
	 * the method is static.
	 */
	public final int getFullNumberOfParameters()
	{
		int n = getNumberOfParameters();
		// An instance method gets one extra slot for this.
		return isStatic() ? n : n + 1;
	}

	// Fills the strs array with parameter descriptors in order, starting with
	// the specified index
	private void fillParameterDescriptors(String[] strs, int index)
	{
		// The caller sizes strs from getNumberOfParameters, so exactly that many entries are
		// written from index on. With no parameters nothing is written.
		int start = nextParam(0);
		if (start==0)
			return;
		int end;
		while ((end = nextParam(start)) != 0) {
			strs[index++] = descriptor.substring(start, end);
			start = end;
		}
		// nextParam returns 0 for the last parameter instead of its end, so the last one is cut at
		// the ')'. A return descriptor holds no ')', so lastIndexOf finds the closing one.
		strs[index] = descriptor.substring(start, descriptor.lastIndexOf(')'));
	}

	/**
	 * Gets for every parameter its descriptor in separate
	 * string. The parameters are indexed from 0.
	 */
	public final String[] getParameterDescriptors()
	{
		String[] result = new String[getNumberOfParameters()];
		fillParameterDescriptors(result, 0);
		return result;
	}

	/**
	 * Gets for every parameter its descriptor in separate string. The
	 * parameters are indexed from 0 (including<code>this</code>).
	 * This is exactly the same as {@link #getParameterDescriptors}
	 * in the case the method is static.
	 */
	public final String[] getFullParameterDescriptors()
	{
		String[] result = new String[getFullNumberOfParameters()];
		int index = 0;
		if (!isStatic())
			result[index++] = "L" + classFile.getName() + ";";
		fillParameterDescriptors(result, index);
		return result;
	}

	// Get the sizes of parameters in this method. The parameters are indexed from
	// 0. The index specifies the first index to be used in the destination array.
	private void fillParameterSizes(int[] result, int index)
	{
		int startIndex = 0;
		// The size depends only on the first character of each parameter descriptor, so an array
		// is measured by its '['.
		while ((startIndex = nextParam(startIndex)) != 0)
			result[index++] = Member.getSize(descriptor.charAt(startIndex));
	}

	/**
	 * Get the sizes of parameters in this method. The
	 * parameters are indexed from 0. The "sizes" are in the number of stack words
	 * in the direction left to right (i.e. <code>i</code>'th parameter
	 * starts <code>getParameterSize() [0] + ... + getParameterSize()[i-1]</code>
	 * words from the begining of all parameters).
	 * @see Member#getSize
	 */
	public final int[] getParameterSizes()
	{
		int[] result = new int[getNumberOfParameters()];
		fillParameterSizes(result, 0);
		return result;
	}

	/**
	 * Gets the sizes of parameters in this method including
	 * <code>this</code> pointer in the case it is
	 * an instance method. <code>this</code> has index
	 * 0 in the resulting array.
	 */
	public final int[] getFullParameterSizes()
	{
		int[] result = new int[getFullNumberOfParameters()];
		if (isStatic()) {
			fillParameterSizes(result, 0);
		} else {
			// this occupies one word and comes first.
			result[0] = 1;
			fillParameterSizes(result, 1);
		}
		return result;
	}

	/**
	 * Returns the total number of words needed for parameters in this method.
	 */
	public final int getParameterSize()
	{
		// This is the same walk as fillParameterSizes, with the sizes summed instead of stored.
		int result = 0, startIndex = 0;
		while ((startIndex = nextParam(startIndex)) != 0)
			result += Member.getSize(descriptor.charAt(startIndex));
		return result;
	}

	/**
	 * Returns the number of words needed for all parameters
	 * of the method including'this' if the method is not static.
	 */
	public final int getFullParameterSize()
	{
		int result = getParameterSize();
		return isStatic() ? result : result + 1;
	}

	/**
	 * Returns the descriptor of the return value.
	 */
	public final String getReturnDescriptor()
	{
		// Everything after the last ')' is the return type, e.g. "V" or "Ljava/lang/String;".
		return descriptor.substring(descriptor.lastIndexOf(')') + 1);
	}

	/**
	 * Returns the size of the return value in words. This is
	 * 0 for void method.
	 */
	public final int getReturnSize()
	{
		char c = getReturnDescriptor().charAt(0);
		// Void is handled here, so it never reaches Member.getSize.
		return (c == VOID_TYPE) ? 0 : Member.getSize(c);
	}

	/**
	 * Verifies the access flags of this method. First, the
	 * access flags are checked against the forbidden
	 * combination of flags, then against the requirements
	 * due to the flags. In the case of any failure,
	 * an exception is thrown.
	 * @param inInterface if true the method is checked as in interface method.
	 */
	public final void checkAccess(boolean inInterface)
	{
		checkAccess(inInterface, true);
	}

	// check the access; unless force is set, the SYNCHRONIZED flag of
	// an abstract method is cleared instead of being rejected
	final void checkAccess(boolean inInterface, boolean force)
	{
		// <clinit> skips every flag check, including the inherited checkAccess.
		if (isClInit())
			return;
		checkAccess();
		// abstract methods: no private, static, final, synchronized,
		// native or strictfp
		if (isAbstract()) {
			// Clearing happens before the mask test below, so with force unset an abstract
			// synchronized method passes. The public checkAccess always passes force as true, so
			// there it is rejected.
			if (!force && isSynchronized()) {
				Logger.global.warning("SYNCHRONIZED flag is set for abstract method " + getFullName() + ". Clearing it explicitely.");
				setSynchronized(false);
			}
			// 0x93a is PRIVATE 0x2, STATIC 0x8, FINAL 0x10, SYNCHRONIZED 0x20, NATIVE 0x100 and
			// STRICT 0x800.
			if ((access & 0x93a) != 0)
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, "Abstract method has forbidden " +
									  "flags set.");
		}
	
		// Interface methods must be public and abstract, and 0x93e is the abstract mask plus
		// PROTECTED 0x4. Instance init methods are then checked against 0x538, which is STATIC,
		// FINAL, SYNCHRONIZED, NATIVE and ABSTRACT.
		if (inInterface) {
			if (!isAbstract())
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, 
									  "Interface method is not abstract.");
			if (!isPublic())
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, 
									  "Interface method is not public.");
			// additionally no protected
			if ((access & 0x93e) != 0)
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, "Interface method has " +
									  "forbidden flags set.");
		}

		// instance init methods: no static, final, synchronized,
		// native or abstract
		if (isInit() && (access & 0x538) != 0)
				throw new JWException(JWException.INCONSISTENT_ACCESS_FLAGS, "Instance init method has " +
									  "forbidden flags set.");
	}

	/**
	 * {@inheritDoc}.
	 */
	public final String accessToString()
	{
		// Method flags are appended after the member flags, each followed by a space.
		String result = super.accessToString();
		if (isSynchronized())
			result += "synchronized ";
		if (isNative())
			result += "native ";
		if (isAbstract())
			result += "abstract ";
		if (isStrictFP())
			result += "strictfp ";
		return result;
	}
}
