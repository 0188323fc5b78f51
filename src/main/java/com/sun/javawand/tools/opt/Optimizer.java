package com.sun.javawand.tools.opt;

import com.sun.javawand.Processor;
import com.sun.javawand.alg.MIR2LIR;
import com.sun.javawand.alg.opt.Finalizer;
import com.sun.javawand.alg.opt.Inliner;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Performs optimization of Javawand class files.
 */

public final class Optimizer extends Processor {
    /**
     * Initializes inliners and finalizers, runs the optimizations.
     */
    protected final void process() {
	OptimizerOptions o = (OptimizerOptions)options;
	OptimizerDriver driver = new OptimizerDriver(o, collection);
	// Finalizing runs before updateInlinees, whose selection accepts final methods, so methods the
	// Finalizer marks final can qualify.
	if (o.isFinalize()) {
	    collection.resolveSubClasses();
	    Finalizer.process(collection, o);
	}
	driver.updateInlinees();
	HashSet inlinees = driver.inlinees;
	// With no inlinees, no class gets MIR built or MIR2LIR run.
	if (inlinees.isEmpty()) {
	    return;
	}
	// construct CFG for inlinees; a method without code (abstract or native) is dropped
	for (Iterator i = inlinees.iterator(); i.hasNext(); ) {
	    Method m = (Method)i.next();
	    CodeAttr code = m.getCodeAttr();
	    if (code != null) {
		ClassFile cf = (ClassFile)m.getDeclaringClass();
		code.constructCFG(cf.getConstantPool(), collection);
	    } else {
		Logger.global.warning("Method " + m.getDeclaringClass().getName().replace('/', '.') + "." +
				      m.getName() + " has no code to inline. Ignoring it.");
		i.remove();
	    }
	}
	Inliner inliner = new Inliner(inlinees);
	for (Enumeration classes = collection.elements();
	     classes.hasMoreElements(); ) {
	    ClassFile cf = (ClassFile)classes.nextElement();
	    // MIR must exist before inlining; MIR2LIR then rebuilds the simple list from it.
	    cf.constructMIR(collection);
	    inliner.process(cf);
	    // reconstruct simple instruction list
	    MIR2LIR.process(cf);
	}
    }

    /**
     * Main method. Only prints out an error message in the case of an exception.
     */
    public static void main(String[] args) {
	try {
	    Optimizer builder = new Optimizer();
	    builder.options = new OptimizerOptions();
	    builder.process(args);
	} catch (IOException e) {
	    System.err.println(e);
	}
    }
}
