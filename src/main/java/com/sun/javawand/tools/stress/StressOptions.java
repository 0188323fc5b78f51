package com.sun.javawand.tools.stress;

import com.sun.javawand.Options;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * This class parses command line options and stores them.
 */
final class StressOptions extends Options {
    /**
     * Option for setting the seed of the random number generator.
     */
    private static final String SEED_OPTION = "-seed";

    private long seed;

    {
	Random r = new Random();
	seed = r.nextLong();
    }

    StressOptions() {
	finalizeCrossClass();
	finalizeUseReflect();
	finalizeExe();
	setDriver(null);
    }

    public final long getSeed() {
	return seed;
    }

    /**
     * Parses <code>args[i]</code> adjusting internal options representation.
     * @param args command line arguments
     * @param i index of the current argument
     * @return index of the next argument, or 0 if the argument is unknown
     */
    public final int parse(String[] args, int i) throws IOException {
	int next = super.parse(args, i);
	if (next != 0) {
	    return next;
	}
	String arg = args[i++];
	if (arg.equals(SEED_OPTION)) {
	    // -seed needs a following value; without one usage is printed and the tool exits with
	    // status 1.
	    if (i >= args.length) {
		usage(System.err);
		System.exit(1);
	    }
	    try {
		// "-seed 42" sets seed 42 and consumes two arguments; a non-numeric value prints usage and
		// exits with status 1.
		seed = Long.parseLong(args[i]);
	    } catch (NumberFormatException e) {
		usage(System.err);
		System.exit(1);
	    }
	    // Skips the value so the returned index points past both arguments.
	    i++;
	} else {
	    return 0;
	}
	return i;
    }

    /**
     * Prints out the usage.
     */
    protected final void usage(OutputStream out) throws IOException {
	out.write("Usage: java com.sun.javawand.tools.stress.Stress ".getBytes());
	out.write("<options> <input files>\n\n".getBytes());
	out.write("possible options include:\n".getBytes());
	usage(out, SEED_OPTION + " <value>", "sets the seed for the random number generator");
	usageGeneral(out);
    }
}
