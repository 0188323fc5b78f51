package com.sun.javawand.tools.check;

import com.sun.javawand.Processor;
import com.sun.javawand.classfile.ClassFile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Performs checking of Javawand class files whether the files were processed
 * by JCov.
 */

public final class Check extends Processor {
    /**
     * Hash set of the Jcov instrumented classes
     */
    private static HashSet jcov = new HashSet();

    /**
     * Matches are collected in a static set so they outlive each process() call and main can print
     * them after process(args) returns.
     */
    protected final void process() {
	// Only the first element of the collection is examined per call; an empty collection makes
	// nextElement throw NoSuchElementException.
	ClassFile cf = (ClassFile)collection.elements().nextElement();

	// class files older than 1.4 (major version 48) use the TimeStamp attribute
	if (cf.getMajorVersion() < 48) {
	    if (cf.getAttribute("TimeStamp") != null) {
		jcov.add(cf);
	    }
	} else {
	    if (cf.getAttribute("CompilationID") != null) {
		jcov.add(cf);
	    }
	}
    }

    /**
     * Main method. Only prints out an error message in the case of an exception.
     */

    public static void main(String[] args) {
	try {
	    Check processor = new Check();
	    processor.options = new CheckOptions();
	    processor.process(args);
	    // The header has no newline so an empty result prints as one line ending in " none".
	    System.out.print("Jcov instrumented classes:");
	    if (!jcov.isEmpty()) {
	        System.out.println();
		Iterator items = jcov.iterator();
		while (items.hasNext()) {
		    System.out.println(((ClassFile)items.next()).getName());
		}
	    } else {
	        System.out.println(" none");
	    }
	} catch (IOException e) {
	    System.err.println(e);
	}
    }
}
