package com.sun.javawand.tools.opt;

import com.sun.javawand.Driver;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;

import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * Driver for the optimizers.
 */

final class OptimizerDriver extends Driver {
    HashSet inlinees = new HashSet();

    /**
     * A failure while reading the driver discards inlinees read so far before the base handling
     * runs.
     */
    protected final void handleError(Exception e) {
	inlinees.clear();
	super.handleError(e);
    }

    OptimizerDriver(OptimizerOptions options, ClassFileCollection collection) {
	super(options, collection);
	// Without a driver file the set starts empty; updateInlinees still adds methods chosen by
	// size.
	if (options.getDriver() == null) {
	    return;
	}
	try {
	    init();
	    // The driver is a sequence of named sections; "inline" sections add to the set, any other
	    // name warns and its section is skipped.
	    while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
		if (tokenizer.ttype != StreamTokenizer.TT_WORD) {
		    error("section name expected");
		}
		String section = tokenizer.sval;
		if (section.equals("inline")) {
		    readSection(inlinees);
		} else {
		    warning(new StringBuffer().
			    append("unknown section name: ").
			    append(section).toString());
		    skipSection();
		}
	    }
	    reader.close();
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Updates the set of inlinees.
     *
     * Iterates through all available methods and verifies if their
     * code's length is not greater than the specified value. Also verifies
     * that the methods are not initializers, are not
     * <code>synchronized</code> and are final, private or static.
     */

    void updateInlinees() {
	// With -inline this is 8, so an 8-byte code array qualifies and a 9-byte one does not; the
	// default 0 admits only empty code arrays.
	int maxsize = ((OptimizerOptions)options).getMaxInlineeSize();
	for (Enumeration c = collection.elements(); c.hasMoreElements(); ) {
	    Enumeration methods = ((ClassFile)c.nextElement()).getMethods();
	    while (methods.hasMoreElements()) {
		Method m = (Method)methods.nextElement();
		CodeAttr methodCode = m.getCodeAttr();
		if ((methodCode != null)
		    && (methodCode.getCode().length <= maxsize)
		    && !m.isClInit()
		    && !m.isInit()
		    && !m.isSynchronized()
		    && (m.isFinal() || m.isPrivate() || m.isStatic())) {
		    inlinees.add(m);
		}
	    }
	}
    }
}
