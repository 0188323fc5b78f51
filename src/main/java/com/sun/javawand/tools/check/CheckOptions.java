/*
 * Sets up options for the Check tool: the constructor finalizes the cross-class, reflection and
 * exe settings, clears the destination directory and driver, and enables unknown attributes. usage
 * prints a header, then the general option list.
 */
package com.sun.javawand.tools.check;

import com.sun.javawand.Options;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to parse options for the check tool.
 */
final class CheckOptions extends Options {
    CheckOptions() {
	finalizeCrossClass();
	finalizeUseReflect();
	finalizeExe();
	setDestDir(null);
	setDriver(null);
	useUnknownAttributes();
    }

    /**
     * Prints out the usage.
     */
    protected final void usage(OutputStream out) throws IOException {
	out.write("Usage: java com.sun.javawand.tools.check.Check ".getBytes());
	out.write("<options> <input files>\n\n".getBytes());
	out.write("possible options include:\n".getBytes());
	usageGeneral(out);
    }
}
