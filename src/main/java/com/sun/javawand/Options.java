/*
 * Holds the run's processing flags and reads them from the command line. parse consumes one option
 * at a time and returns the next index, usageGeneral prints only the options parse will currently
 * accept, and dump reports the active settings. The cross-class, reflection and executable flags
 * can each be frozen by a finalize call, after which their setters throw and parse no longer
 * recognizes the option. A null driver or destination disables that option entirely. Warning and
 * verbose settings live on the global logger rather than in fields, so every instance shares them.
 */
package com.sun.javawand;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class Options {
    
    /**
     * Creates a new instance of <code>Options</code>.
     */

     public Options() {
        // An empty driver and "." as destination keep -driver and -d available; warnings are
        // reported and verbose output is off.
        this(false, false, false, "", false, ".", true, false);
    }

    public Options(boolean crossClass, 
		   boolean useReflect, 
		   boolean exe, 
		   String driver, 
		   boolean wary, 
		   String dest, 
		   boolean reportWarnings, 
		   boolean verbose) {
        this.crossClass = crossClass;
        this.useReflect = useReflect;
        this.exe = exe;
        this.driver = driver;
        this.wary = wary;
        this.dest = dest;
        // Both calls write to the global logger, so building any instance resets logging for the
        // whole program.
        setReportWarnings(reportWarnings);
        setVerbose(verbose);
    }
    
    private boolean useUnknownAttributes = false;
    
    /**
     * This option causes that tool will recognize unknown attributes
     */

    public final void useUnknownAttributes() {
        // One-way switch; nothing here clears it.
        useUnknownAttributes = true;
    }

    public final boolean unknownAttributesUsable() {
        return(useUnknownAttributes);
    }

    /**
     * Fix this parameter to prohibit its future change
     */

    private boolean crossClassChangeable = true;

    /**
     * After this, setCrossClass throws and parse treats -crossclass as unknown; the reflection and
     * executable flags freeze the same way.
     */
    public final void finalizeCrossClass() {
        crossClassChangeable = false;
    }

    private boolean crossClass;
    
    /**
     * Are we perfoming cross-class processing?
     */    

    public final boolean isCrossClass() {
       return(crossClass);
    }

    public final void setCrossClass(boolean value) {
       if (!crossClassChangeable) {
            throw new JWException("Crossclass processing flag was finalized.");
        }
        crossClass = value;
    }

    /**
     * Fix this parameter to prohibit its future change
     */

    private boolean useReflectChangeable = true;

    public final void finalizeUseReflect() {
        useReflectChangeable = false;
    }

    private boolean useReflect;
    
    /**
     * Are we using reflect information during processing?
     */    

    public final boolean isUseReflect() {
        return(useReflect);
    }

    public final void setUseReflect(boolean value) {
        if (!useReflectChangeable) {
            throw new JWException("Processing with help of reflection flag was finalized.");
        }
        useReflect = value;
    }

    /**
     * Fix this parameter to prohibit its future change
     */

    private boolean exeChangeable = true;

    public final void finalizeExe() {
        exeChangeable = false;
    }

    private boolean exe;
    
    /**
     * Are we processing executable target?
     */

    public final boolean isExe() {
        return(exe);
    }

    public final void setExe(boolean value) {
        if (!exeChangeable) {
            throw new JWException("Executable target processing flag was finalized.");
        }
        exe = value;
    }

    private String driver;

    /**
     * Get user specified name of driver file
     */

    public final String getDriver() {
        // Null, meaning the option is disabled, and an empty string, meaning it was not given,
        // both come back as null; dump tells them apart from the raw field.
        return (driver == null || driver.length() == 0) ? (null) : driver;
    }

    public final void setDriver(String value) {
        driver = value;
    }

    private boolean wary;

    /**
     * Are we processing in wary mode?
     */

    public final boolean isWary() {
        return(wary);
    }

    public final void setWary(boolean value) {
        wary = value;
    }

    private String dest;

    /**
     * Get user specified name of destination directory
     */

    public final String getDestDir() {
        // Null means read-only mode: nothing is written and -d is not accepted.
        return(dest);
    }

    public final void setDestDir(String value) {
        dest = value;
    }

    /**
     * Are we generating warning messages during processing?
     */

    public final boolean isReportWarnings() {
        // Warnings count as reported exactly when no filter is installed on the global logger;
        // setReportWarnings(false) installs warningFilter.
        return Logger.global.getFilter() == null;
    }

    public final void setReportWarnings(boolean value) {
        Logger.global.setFilter(value ? null : warningFilter);
    }

    /**
     * Are we generating info messages during processing?
     */

    public final boolean isVerbose() {
        return Logger.global.isLoggable(Level.INFO);
    }

    public final void setVerbose(boolean value) {
        // Level ALL makes INFO loggable and WARNING does not, which is the test isVerbose applies.
        Logger.global.setLevel(value ? Level.ALL : Level.WARNING);
    }
    
    private static final String CROSSCLASS_OPTION = "-crossclass";
    private static final String USEREFLECT_OPTION = "-usereflect";
    private static final String EXE_OPTION = "-exe";
    private static final String DRIVER_OPTION = "-driver";
    private static final String WARY_OPTION = "-wary";
    private static final String DESTINATION_OPTION = "-d";
    private static final String NOWARN_OPTION = "-nowarn";
    private static final String VERBOSE_OPTION = "-verbose"; 
    private static final String HELP_OPTION = "-help";
    
    boolean dumpUsage = false;
    
    /**
     * this method parses options from input array
     * @param argv The array to parse options from
     * @param n current position in array
     * @returns position of the first not-parsed element, or 0 if the option is unknown
     */
     
    public int parse(String[] argv, int n) throws IOException {
        // For argv {"-d", "out", "a.jar"} and n 0, dest becomes out and 2 is returned. -d and
        // -driver need a following value; if none is left, usage is printed and the process exits
        // with status 1. Frozen flags and disabled value options fall through to the unknown case.
        String arg = argv[n++];
        if (arg.equals(WARY_OPTION)) {
            wary = true;
        } else if (dest != null && arg.equals(DESTINATION_OPTION)) {
            if (n >= argv.length) {
                usage(System.err);
                System.exit(1);
            }
            dest = argv[n++];
        } else if (driver != null && arg.equals(DRIVER_OPTION)) {
            if (n >= argv.length) {
                usage(System.err);
                System.exit(1);
            }
            driver = argv[n++];
        } else if (arg.equals(NOWARN_OPTION)) {
            setReportWarnings(false);
        }  else if (arg.equals(VERBOSE_OPTION)) {
            setVerbose(true);
        }  else if (arg.equals(HELP_OPTION)) {
            dumpUsage = true;
        } else if (crossClassChangeable && arg.equals(CROSSCLASS_OPTION)) {
            // The changeable test in the condition replaces the setter's check, so a frozen flag
            // is reported as unknown rather than throwing.
            crossClass = true;
        } else if (useReflectChangeable && arg.equals(USEREFLECT_OPTION)) {
            useReflect = true;
        } else if (exeChangeable && arg.equals(EXE_OPTION)) {
            exe = true;
        } else {
            return(0);
        }
        return(n);
    }
    
    protected String usagePrefix() {
        return("  ");
    }

    protected int usageAlign() {
        // Alignment is 16 columns when -d is offered and 13 otherwise.
        return((dest != null) ? 16 : 13);
    }

    /**
     * this method prints one usage line
     */
     
    protected void usage(OutputStream os, String option, String desc) throws IOException {
        os.write((usagePrefix() + option).getBytes());
        // With alignment 16, -wary gets 11 spaces so descriptions line up; an option longer than
        // the alignment gives a negative count and no padding.
        int len = usageAlign() - option.length();
        for (int i = 0; i < len; i++) {
            os.write(' ');
        }
        os.write(desc.getBytes());
        os.write('\n');
    }

    /**
     * this method prints general usage message
     */

    protected void usageGeneral(OutputStream os) throws IOException {
        // Options that parse would reject are left out, following the same checks parse makes.
        if (crossClassChangeable) {
            usage(os, CROSSCLASS_OPTION, "enable crossclass processing");
        }
        if (useReflectChangeable) {
            usage(os, USEREFLECT_OPTION, "enable usage of reflection information during processing");
        }
        if (exeChangeable) {
            usage(os, EXE_OPTION, "suppose that output classes will not be used for compilation");
        }
        if (driver != null) {
            usage(os, DRIVER_OPTION + " < file>", "specify driver file name");
        }
        usage(os, WARY_OPTION, "stop processing immediately if any unexpected error occur");
        if (dest != null) {
            usage(os, DESTINATION_OPTION + " <directory>", "specify where to place processed files");
        }
        usage(os, NOWARN_OPTION, "generate no warnings");
        usage(os, VERBOSE_OPTION, "enable output messages about what is going on");
        usage(os, HELP_OPTION, "print this help message");
        os.write("\n<input files> can be either class, zip or jar files\n".getBytes());
    }

    /**
     * this method prints usage message
     */

    protected abstract void usage(OutputStream os) throws IOException;

    protected static void dumpBoolOption(OutputStream os, String desc, boolean opt) throws IOException {
        os.write((desc + ": " + (opt ? "on\n" : "off\n")).getBytes());
    }

    public void dump(OutputStream os, String prefix) throws IOException {
        dumpBoolOption(os, prefix + "crossclass processing", crossClass);
        dumpBoolOption(os, prefix + "use reflection mode", useReflect);
        dumpBoolOption(os, prefix + "executable target mode", exe);
        os.write((prefix + "driver file").getBytes());
        // Null prints "is not used" and empty prints "is not specified"; a null destination is
        // shown as read-only mode.
        if (driver == null) {
            os.write(" is not used\n".getBytes());
        } else if (driver.length() == 0) {
            os.write(" is not specified\n".getBytes());
        } else {
            os.write((": " + driver + "\n").getBytes());
        }
        dumpBoolOption(os, prefix + "wary mode", wary);
        if (dest != null) {
            os.write((prefix + "directory for processed files placing: " + dest + "\n").getBytes());
        } else {
            os.write((prefix + "read only mode enabled\n").getBytes());
        }
        dumpBoolOption(os, prefix + "report warnings mode", isReportWarnings());
        dumpBoolOption(os, prefix + "verbose mode", isVerbose());
    }
    
    private static final class WarningFilter implements Filter {
        public final boolean isLoggable(LogRecord r) {
            // Drops records at exactly WARNING level; SEVERE and lower levels such as INFO still
            // pass.
            return r.getLevel() != Level.WARNING;
        }
    }
    
    private static final WarningFilter warningFilter = new WarningFilter();

}
