/*
 * Holds what the tool knows about any class: access bits, slash-separated name, superclass,
 * interfaces, fields, methods and direct subclasses. A ClassFile fills it from a parsed file,
 * while an instance made from a bare name starts empty and can be filled by reflect, which loads
 * the class through Class.forName and turns its declared constructors, methods and fields into
 * Method and Field objects with descriptors. Reflection follows the superclass and interface
 * links, and ClassFileCollection uses the reflected flag to decide whether member lookups can
 * search this class.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.Driver;
import com.sun.javawand.JWException;
import com.sun.javawand.Options;
import com.sun.javawand.util.WeakOrderVector;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.Logger;

//=====================================
//  class ClassFileBase
//=====================================
public class ClassFileBase implements ClassFileConstants {

	/**
	 * Bit set built from the ACC_ constants; from reflection it holds the java.lang.reflect
	 * modifier bits as they come.
	 */
	protected int access;
	// Name of this class obtained from the  Constant Pool
	String thisClassName;
	// Link to the superclass
	// superClass may be NULL because this class may be part
	// of system classes
 	ClassFileBase superClass;
	// Direct subclasses and implementors, filled by ClassFileCollection.resolveSubClasses
	WeakOrderVector subClasses;

	/**
	 * Stays null for an instance created from a name until reflect fills it; ClassFile sets it in
	 * shortCrossClass, and fields and methods in its constructor.
	 */
	WeakOrderVector interfaceClasses;
	WeakOrderVector fields;
	WeakOrderVector methods;

	// True if class was reflected.
	boolean reflected=false;

	//=====================================
	// ================CTOR ================
	//=====================================
	ClassFileBase() {
	}

	ClassFileBase(String className) {
		thisClassName = className;
	}

	//=====================================
	// access flags tests
	//=====================================
	public final boolean isPublic() {
		return (access & ACC_PUBLIC) != 0;
	}

	public final boolean isFinal() {
		return (access & ACC_FINAL) != 0;
	}

	public final boolean isInterface() {
		return (access & ACC_INTERFACE) != 0;
	}

	public final boolean isAbstract() {
		return (access & ACC_ABSTRACT) != 0;
	}

	public final boolean isSuperAccessFlagSet() {
		return (access & ACC_SUPER) != 0;
	}

	//=====================================
	//===== name related
	//=====================================

	public final String getName() {
		return thisClassName;
	}

	/**
	 * Takes everything before the last slash: "java/lang/String" gives "java/lang", while "Foo" or
	 * a name whose only slash is at position zero gives "".
	 */
	public final String getPackageName() {
		int packageEnd = thisClassName.lastIndexOf('/');
		return packageEnd > 0 ? thisClassName.substring(0, packageEnd) : "";
	}

	public final boolean fromPackage(String packageName) { // '/' divided packageName
		return getPackageName().equals(packageName);
	}

	/**
	 * Compares the position of the last slash and then the prefix up to it; two names without any
	 * slash both give -1 and count as the same package.
	 */
	public final boolean fromSamePackage(ClassFileBase relClass) {
		int packageEnd = thisClassName.lastIndexOf('/');
		return relClass.thisClassName.lastIndexOf('/') == packageEnd
				&& thisClassName.regionMatches(0, relClass.thisClassName, 0, packageEnd);
	}


	//==========================
	// superClass and subclasses helpers

	public final ClassFileBase getSuperClass() {
		return superClass;
	}

	public final Iterator getSubClasses() {
		return subClasses.iterator();
	}


	//if this 	ClassB is subclass of 	ClassA
	public final boolean isSubClassOf(ClassFileBase classA) {
		// Walks only the superclass chain, not interfaces, and counts a class as a subclass of
		// itself; an unknown superclass (null) ends the walk with false.
		if(this == classA) return true;
		if(superClass == null) return false;
		return superClass.isSubClassOf(classA);
	}

	//=====================================
	// Interfaces
	//=====================================
	public final int getInterfacesCount() {
		return interfaceClasses.size();
	};

	public final Enumeration getInterfaces() {
		return interfaceClasses.elements();
	}

	//=====================================
	// Fields gives "information" that this
	//	"field" is part of class.
	//=====================================

	public final int getFieldsCount() {
		return fields.size();
	}

	public final Enumeration getFields() {
		return fields.elements();
	}
	public final Field getField(String name, String descriptor) {
		return (Field)Member.getCorrespondingMember(fields, name, descriptor);
	}

	//=====================================
	// Methods
	//=====================================
	public final int getMethodsCount() {
		return methods.size();
	}

	public final Enumeration getMethods() {
		return methods.elements();
	}

	public final Method getMethod(String name, String descriptor) {
		return (Method)Member.getCorrespondingMember(methods, name, descriptor);
	}

	public final boolean isReflected() {
		return reflected;
	}

	/**
	 * Object types become "L...;" with slashes, for example java.lang.String gives
	 * "Ljava/lang/String;". Arrays keep the form Class.getName gives them, with slashes too.
	 */
	private static String getDescriptor(Class type) {
		String typeName = type.getName();
		if(type.isPrimitive()) {
			return Driver.convertPrimitive(typeName);
		} else if(type.isArray()) {
			return typeName.replace('.', '/');
		} else {
			return "L" + typeName.replace('.', '/') + ";";
		}
	}

	/**
	 * Builds only the parameter part; callers append the return type, for example (String, Object)
	 * gives "(Ljava/lang/String;Ljava/lang/Object;)".
	 */
	private static String getDescriptor(Class types[]) {
		StringBuffer descriptor = new StringBuffer("(");
		for(int i = 0; i < types.length; i++) {
			descriptor.append(getDescriptor(types[i]));
		}
		descriptor.append(')');
		return new String(descriptor);
	}

	private void reflect(Class clazz, ClassFileCollection fileCollection) {
		// Modifier bits are taken directly as access flags.
		access = clazz.getModifiers();
		Class classSuperClass = clazz.getSuperclass();
		if(classSuperClass != null) {
			// Dotted reflection names are turned into slash form before lookup, and lookup of an
			// unknown name adds a new entry to the collection.
			superClass = fileCollection.getFromClassName(classSuperClass.getName().replace('.', '/'));
		}

		Class interfaces[] = clazz.getInterfaces();
		interfaceClasses = new WeakOrderVector(interfaces.length);
		for(int i = 0; i < interfaces.length; i++) {
			String interfaceName = interfaces[i].getName().replace('.', '/');
			interfaceClasses.add(fileCollection.getFromClassName(interfaceName));
		}

		java.lang.reflect.Field classFields[] = clazz.getDeclaredFields();
		fields = new WeakOrderVector(classFields.length);
		for(int i = 0; i < classFields.length; i++) {
			java.lang.reflect.Field field = classFields[i];
			fields.add(new Field(this, field.getName(), getDescriptor(field.getType()), field.getModifiers()));
		}
			
		Constructor classConstructors[] = clazz.getDeclaredConstructors();
		java.lang.reflect.Method classMethods[] = clazz.getDeclaredMethods();
		methods = new WeakOrderVector(classConstructors.length + classMethods.length);
		for(int i = 0; i < classConstructors.length; i++) {
			Constructor constructor = classConstructors[i];
			// Constructors get the name "<init>" and a void return, so they are found by the same
			// name and descriptor lookup as methods.
			methods.add(new Method(this, "<init>", getDescriptor(constructor.getParameterTypes()) + "V",
					constructor.getModifiers()));
		}
		for(int i = 0; i < classMethods.length; i++) {
			java.lang.reflect.Method method = classMethods[i];
			methods.add(new Method(this, method.getName(), getDescriptor(method.getParameterTypes()) +
					getDescriptor(method.getReturnType()), method.getModifiers()));
		}
	}

	private void reflectError(Throwable error, Options options) {
		// In wary mode any class that fails to load stops the run; otherwise a warning is logged
		// and the class stays unreflected.
		if(options.isWary())
			throw new JWException(JWException.REFLECT_ERROR, thisClassName);

		String warning = "Class " + thisClassName + " can not be reflected (no definition";

		String cause = error.getMessage();
		// A message naming some class other than this one is reported as a missing superclass.
		if(cause != null && !cause.replace('.', '/').equals(thisClassName))
			warning += " of it's superclass " + cause;

		Logger.global.warning(warning + ").");
	}


	public final void reflect(ClassFileCollection fileCollection, Options options) {
		// Classes read from files are already marked, so this only works on classes known by name.
		if(reflected) return;
		Class clazz;
		try {
			clazz = Class.forName(thisClassName.replace('/','.')); // '.' divided class name expected
			reflect(clazz, fileCollection);
		} catch(ClassNotFoundException cnf) {
			reflectError(cnf, options);
			return;
		} catch(LinkageError err) {
			reflectError(err, options);
			return;
		}

		// Set before visiting supertypes, so a class reached again through another path is not
		// reflected twice; on failure it stays false and its supertypes are not visited from here.
		reflected = true;

		if(superClass != null) superClass.reflect(fileCollection, options);

		for(int i = interfaceClasses.size() - 1; i >= 0; i--) {
			((ClassFileBase)interfaceClasses.get(i)).reflect(fileCollection, options);
		}
	}

}
