/*
 * Registry of the classes in one run, mapping file names to parsed ClassFile objects and
 * slash-separated class names to any ClassFileBase. Name lookup creates a placeholder for a name
 * not yet seen, so links made by shortCrossClass or reflection always point at one shared object
 * per name. shortCrossClass links all files and can then reflect the placeholders,
 * resolveSubClasses builds the reverse links, and getField and getMethod resolve member references
 * through the superclass chain.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.Options;
import com.sun.javawand.util.WeakOrderVector;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class ClassFileCollection {

	private Hashtable fileNameLinks = new Hashtable(); //FileName  -->  ClassFile
	private Hashtable classNameLinks = new Hashtable(); //ClassName --> ClassFileBase
	private Hashtable externalFields = new Hashtable();
	private Hashtable externalMethods = new Hashtable();

	/**
	 * A name first met through getFromClassName gets a placeholder that existing links keep, so
	 * files should be added before shortCrossClass.
	 */
	public final void add(String fileName, ClassFile classFile) {
		fileNameLinks.put(fileName, classFile);
		classNameLinks.put(classFile.getName(), classFile);
	}

	public final void shortCrossClass(Options options) {
		Enumeration files = fileNameLinks.elements();
		while(files.hasMoreElements()) {
			((ClassFile)files.nextElement()).shortCrossClass(this);
		}
		if(options.isUseReflect()) {
			// Copied because reflect can add new names to classNameLinks while this loop runs;
			// names added that way are reached through the recursion in reflect.
			Vector classes = new Vector(classNameLinks.values());
			for(int i = classes.size() - 1; i >= 0; i--) {
				ClassFileBase clazz = (ClassFileBase)classes.get(i);
	
				// classes read from files are reflected already
				if(!(clazz instanceof ClassFile)) {
					clazz.reflect(this, options);
				}
			}
		}
	}

	/**
	 * The file name must have been added, since the result is used without a null check.
	 */
	public final void remove(String fileName) {
		ClassFile classFile = (ClassFile)fileNameLinks.remove(fileName);
		classNameLinks.remove(classFile.getName());
	}

	public final ClassFile getFromFileName(String fileName) {
		return (ClassFile)fileNameLinks.get(fileName);
	}

	public final ClassFileBase getFromClassName(String className) {
		Object obj = classNameLinks.get(className);
		if(obj != null) {
			return (ClassFileBase)obj;
		} else {
			ClassFileBase classFile = new ClassFileBase(className);
			classNameLinks.put(className, classFile);
			return classFile;
		}
	}

	public final Enumeration elements() {
		return fileNameLinks.elements(); // Classes
	}

	private Member getMember(ClassFileBase classFile, String name, String desc, boolean isField) {
		// Searches the class and then its superclasses while they are reflected; if the chain ends
		// or reaches an unreflected class, one ownerless member per descriptor and name is created
		// on first request and shared by all later requests.
		if(classFile != null && classFile.isReflected()) {
			Member member = isField ? (Member)classFile.getField(name, desc) :
					(Member)classFile.getMethod(name, desc);
			if(member != null) {
				return member;
			} else {
				return getMember(classFile.getSuperClass(), name, desc, isField);
			}
		} else {
			Hashtable members = isField ? externalFields : externalMethods;
			Hashtable descriptors = (Hashtable)members.get(desc);
			if(descriptors == null) {
				descriptors = new Hashtable();
				members.put(desc, descriptors);
			}
			Member member = (Member)descriptors.get(name);
			if(member == null) {
				member = isField ? (Member)(new Field(null, name, desc)) :
						(Member) (new Method(null, name, desc));
				descriptors.put(name, member);
			}
			return member;
		}
	}

	public final Field getField(ClassFileBase classFile, String name, String descriptor) {
		return (Field)getMember(classFile, name, descriptor, true);
	}

	public final Method getMethod(ClassFileBase classFile, String name, String descriptor) {
		return (Method)getMember(classFile, name, descriptor, false);
	}
	
	/**
	 * This method is used to fill up subclasses of all files in the collection.
	 */
	public final void resolveSubClasses() {
		// The first pass gives every class an empty list so the second pass can append to any
		// supertype whatever the iteration order; running it again starts from empty lists.
		Collection files = classNameLinks.values();
		Iterator iter = files.iterator();
		while(iter.hasNext()) {
			ClassFileBase file = (ClassFileBase) iter.next();
			file.subClasses = new WeakOrderVector();
		}
		iter = files.iterator();
		while(iter.hasNext()) {
			ClassFileBase file = (ClassFileBase) iter.next();
			// Unreflected classes have no known supertypes, so they add no subclass links.
			if(!file.isReflected()) {
				continue;
			}
			ClassFileBase superClass = file.superClass;
			if(superClass != null) {
				superClass.subClasses.add(file);
			}
			WeakOrderVector interfaces = file.interfaceClasses;
			for(int i = interfaces.size() - 1; i >= 0; i--) {
				((ClassFileBase)interfaces.get(i)).subClasses.add(file);
			}
		}
	}
}
