/*
 * Rewrites the version numbers of every input class to those of a release named by the first
 * command-line argument. main checks that argument against the VCOptions table, stores it, and
 * then calls process(args, 1). process copies the table's minor and major values into each class.
 * When the target is 1.1, it also clears the inner-class attribute and the synthetic and
 * deprecated flags.
 */
package com.sun.javawand.tools.vc;

import com.sun.javawand.Processor;
import com.sun.javawand.classfile.ClassFile;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Changes the class file version of Javawand class files to the given
 * target release.
 */

public final class VersionChange extends Processor {
    protected final void process() {
	VCOptions options = (VCOptions)this.options;

	final int minor = options.getMinorVersion();
	final int major = options.getMajorVersion();
	// The version values and this flag are computed once, before the loop. Only the 1.1 target
	// strips the extra attributes.
	final boolean make11 = options.getRelease().equals("1.1");

	for (Enumeration classes = collection.elements();
	     classes.hasMoreElements(); ) {
	    ClassFile cf = (ClassFile)classes.nextElement();
	    cf.setMinorVersion(minor);
	    cf.setMajorVersion(major);
	    if (make11) {
		cf.setInnerClassAttr(null);
		cf.setSynthetic(false);
		cf.setDeprecated(false);
	    }
	}
    }

    /**
     * Main method. Only prints out an error message in the case of an exception.
     */

    public static void main(String[] args) {
	try {
	    VCOptions options = new VCOptions();
	    if (args.length == 0) {
		options.usage(System.err);
		System.exit(1);
	    }
	    String version = args[0];
	    if (!VCOptions.isSupported(version)) {
		System.err.println("invalid target release: " + args[0]);
		options.usage(System.err);
		System.exit(1);
	    }
	    options.setRelease(version);

	    VersionChange processor = new VersionChange();
	    processor.options = options;
	    processor.process(args, 1);
	} catch (IOException e) {
	    System.err.println(e);
	}
    }
}
