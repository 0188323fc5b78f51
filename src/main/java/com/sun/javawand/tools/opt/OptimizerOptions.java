package com.sun.javawand.tools.opt;

import com.sun.javawand.Options;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class parses command line options and stores them.
 */
public final class OptimizerOptions extends Options {
    /**
     * Option to force finalization.
     */
    private static final String FINALIZE_OPTION = "-finalize";
    /**
     * Option for inlining methods with 8 bytes or less.
     */
    private static final String INLINE_OPTION = "-inline";
    /**
     * Option for inlining methods up to a given size
     * (e.g. <code>-inline:N</code> specifies to inline methods with
     * N bytes or less).
     */
    private static final String DETAILED_INLINE_OPTION = "-inline:";

    private boolean finalize = false;
    /**
     * 0 means no inline option was given.
     */
    private int maxInlineeSize = 0;

    public final boolean isFinalize() {
	return finalize;
    }

    public final int getMaxInlineeSize() {
	return maxInlineeSize;
    }

    /**
     * Parses <code>args[i]</code> adjusting internal options representation.
     * @param args command line arguments
     * @param i index of the current argument
     * @return index of the next argument, or 0 if the argument is unknown
     */
    public final int parse(String[] args, int i) throws IOException {
	// Base options take precedence; only an argument the base rejects with 0 is checked here.
	int next = super.parse(args, i);
	if (next != 0) {
	    return next;
	}
	// i is advanced past this argument so the final return gives the next index.
	String arg = args[i++];
	if (arg.equals(FINALIZE_OPTION)) {
	    finalize = true;
	} else if (arg.equals(INLINE_OPTION)) {
	    maxInlineeSize = 8;
	} else if (arg.startsWith(DETAILED_INLINE_OPTION)) {
	    try {
		// "-inline:12" sets 12; "-inline:" or "-inline:x" prints usage and exits with status 1;
		// "-inline:-1" parses to -1, which no code length satisfies.
		maxInlineeSize = Integer.parseInt(arg.substring(DETAILED_INLINE_OPTION.length()));
	    } catch (NumberFormatException e) {
		usage(System.err);
		System.exit(1);
	    }
	} else {
	    // 0 tells the caller the argument is unknown to every option set.
	    return 0;
	}
	return i;
    }

    /**
     * Prints out the usage.
     */
    protected final void usage(OutputStream out) throws IOException {
	out.write("Usage: java com.sun.javawand.tools.opt.Optimizer ".getBytes());
	out.write("<options> <input files>\n\n".getBytes());
	out.write("possible options include:\n".getBytes());
	usage(out, FINALIZE_OPTION, "perform class and member finalizing");
	usage(out, INLINE_OPTION,
	      "perform inlining of methods with size up to 8 bytes");
	usage(out, INLINE_OPTION + ":{N}",
	      "perform inlining of methods with size up to N bytes");
	usageGeneral(out);
    }
}
