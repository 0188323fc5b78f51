/*
 * Drives a pass over class, jar and zip files named on the command line. process(String[], int)
 * hands leading '-' arguments to Options.parse, then either reads every class into one collection,
 * runs the subclass's process() once and writes the results in a second pass, or handles each
 * class alone through a fresh collection. processFiles opens each argument, processZipFile sets up
 * the zip streams and output archive, and processZipContents walks the entries and calls the
 * chosen action. The fields in and out are shared with the actions and swapped while an archive is
 * handled.
 */
package com.sun.javawand;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class Processor {
    
    /**
     * Each action says whether output is written, the word used in the timing log, and what to do
     * with one class.
     */
    private abstract class ProcessAction {
        
        abstract boolean readOnly();
        
        abstract String getDoneMessage();
        
        abstract void perform(String classFileName) throws IOException;
    }
 
    private final class DumpAction extends ProcessAction {

        /**
         * Writes only when a destination directory is set.
         */
        final boolean readOnly() {
            return(options.getDestDir() == null);
        }

        final String getDoneMessage() {
            return("wrote");
        }

        final void perform(String classFileName) throws IOException {
            saveClass(classFileName);
        }
    }
    
    private final class CollectAction extends ProcessAction {

        final boolean readOnly() {
            // Only fills the shared collection, so archives are read without producing any output.
            return(true);
        }

        final String getDoneMessage() {
            return("read");
        }

        final void perform(String classFileName) throws IOException {
            collection.add(classFileName, new ClassFile(options, in));
        }
    }
    
    private final class IncrementalAction extends ProcessAction {

        final boolean readOnly() {
            return(options.getDestDir() == null);
        }

        final String getDoneMessage() {
            return("processed");
        }

        final void perform(String classFileName) throws IOException {
	    try {
		// A new collection per class keeps each run of process() limited to that one class.
		collection = new ClassFileCollection();	
		collection.add(classFileName, new ClassFile(options, in));
		collection.shortCrossClass(options);
		Processor.this.process();
		saveClass(classFileName);
	    } catch(JWException e) {
		// Outside wary mode, failures other than FATAL_ERROR skip the class; archive entry names
		// end with the archive name in parentheses, so only they fail the .class test below.
		if(!options.isWary() && e.getErrorCode() != JWException.FATAL_ERROR) {
		    Logger.global.warning("Can not process " + classFileName + ". Skipping.");
		    // A skipped class of an archive keeps its original bytes in the output archive.
		    if(!readOnly() && !classFileName.endsWith(".class")) {
			// in is the ByteArrayInputStream copy made by processZipContents, so reset rewinds it
			// to the entry's first byte and the copy fills the entry already opened for output.
			in.reset();
			out.write(in.readAllBytes());
		    }
		} else {
		    throw e;
		}
	    }
        }
	
    }

    protected Options options;
    
    protected ClassFileCollection collection;
    
    private IncrementalAction incrementalAction = new IncrementalAction();
    private CollectAction collectAction = new CollectAction();
    private DumpAction dumpAction = new DumpAction();
    
    protected abstract void process();
    
    /**
     * Without a destination only the collection entry is dropped. A loose class is written under
     * the destination at a path derived from its class name, not its input path, while an archive
     * class goes into the entry processZipContents already opened. The class is removed from the
     * collection in every case.
     */
    private void saveClass(String classFileName) throws IOException {
        String dest = options.getDestDir();
        if (dest != null) {
            ClassFile cls = collection.getFromFileName(classFileName);
            if (classFileName.endsWith(".class")) {
                File file = new File(dest + File.separator + FileUtils.className2FileName(cls.getName()));
                file.getCanonicalFile().getParentFile().mkdirs();
                FileOutputStream os = new FileOutputStream(file);
                try {
                    cls.write(os);
                } finally {
                    os.close();
                }
            } else {
                cls.write(out);
            }
        }
        collection.remove(classFileName);
    }
    
    /**
     * Copy buffer for archive entries passed through unchanged.
     */
    private byte[] buf = new byte[1024];
    
    private InputStream in;
    
    private OutputStream out;
    
    private void processZipContents(String zipFileName, ProcessAction pa) throws IOException {        
        ZipInputStream zis = (ZipInputStream)in;
        ZipOutputStream zos = (ZipOutputStream)out;
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName();
            // Directories and non-class entries are copied as they are, reusing the original
            // entry, whenever output is written.
            if (entry.isDirectory() || !name.endsWith(".class")) {
                if (!pa.readOnly()) {
                    zos.putNextEntry(entry);
                    for (int count; (count = in.read(buf)) != -1;) {
                        out.write(buf, 0, count);
                    }
                }
            } else {
                if (!pa.readOnly()) {
                    // Class entries get a fresh entry carrying only the name, since their bytes
                    // may be rewritten.
                    zos.putNextEntry(new ZipEntry(name));
                }
                // The class is read from a copy of the entry, so that a skipped class can still be
                // written as it was.
                in = new ByteArrayInputStream(zis.readAllBytes());
                try {
                    // The name passed on combines entry and archive, for example a/B.class
                    // (lib.jar); in is restored to the zip stream afterwards even if the action
                    // throws.
                    pa.perform(name + " (" + zipFileName + ")");
                } finally {
                    in = zis;
                }
            }
        }
    }
    
    private void processZipFile(String zipFileName, ProcessAction pa) throws IOException {
        in = new ZipInputStream(in);
        if (pa.readOnly()) {
            processZipContents(zipFileName, pa);
        } else {
            File tmp = null;
            File inFile = new File(zipFileName).getCanonicalFile();
            File outFile = new File(options.getDestDir() + File.separator + inFile.getName()).getCanonicalFile();
            // When the output would replace the archive being read, it goes to a temporary file
            // that is moved into place only after the output is closed.
            if (inFile.equals(outFile)) {
                tmp = File.createTempFile("javawand", null);
                out = new FileOutputStream(tmp);
            } else {
                outFile.getParentFile().mkdirs();
                out = new FileOutputStream(outFile);
            }
            out = new ZipOutputStream(out);
            try {
                processZipContents(zipFileName, pa);
            } finally {
                out.close();
            }
            if (tmp != null) {
                FileUtils.moveTo(tmp, outFile);
            }
        }
    }
    
    private void processFiles(String[] argv, int fromIndex, ProcessAction pa) throws IOException {
        for (int i = fromIndex; i < argv.length; i++) {
            long timestamp = System.currentTimeMillis();
            String f = argv[i];
            in = new FileInputStream(f);
            try {
                // The type is chosen by suffix only; other files are an error in wary mode and
                // skipped with a warning otherwise.
                if (f.endsWith(".class")) {
                    pa.perform(f);
                } else if (f.endsWith(".jar") || f.endsWith(".zip")) {
                    processZipFile(f, pa);
                } else {
                    if (options.isWary()) {
                        throw new JWException(JWException.UNKNOWN_FILE_TYPE, "File: " + f);
                    }
                    Logger.global.warning("File " + f + " has unknown type. Skipping.");
                }
            } finally {
                in.close();
            }
            Logger.global.info("[" + f + " " + pa.getDoneMessage() + " in " + (System.currentTimeMillis() - timestamp) + " ms]");
        }
    }
    
    /**
     * Processes java bytecodes according to user options.
     * @param args an array of arguments
     * @param fromIndex from which index arrays arguments are stored
     */
    
    public void process(String[] args, int fromIndex) throws IOException {

        /*
         * parse options
         */
        
        if (fromIndex >= args.length) {
            options.usage(System.err);
            System.exit(1);
        }
        // Arguments starting with '-' are options; parse returns 0 for an unknown one, and using
        // up every argument leaves no input files, both of which print usage and exit with status
        // 1.
        while (args[fromIndex].charAt(0) == '-') {
            fromIndex = options.parse(args, fromIndex);
            if (fromIndex == 0 || fromIndex >= args.length) {
                options.usage(System.err);
                System.exit(1);
            }
        }
	// -help prints usage, but the run still continues.
	if(options.dumpUsage) {
	    options.usage(System.err);
	}

        /*
         * perform required actions
         */
        
        long timestamp = System.currentTimeMillis();

        // Cross-class mode reads every input first so process() sees all classes together, then
        // reopens the same files to write them only when a destination is set.
        if (options.isCrossClass()) {
            // collecting data about every file being processed
            collection = new ClassFileCollection();
            processFiles(args, fromIndex, collectAction);
            // shorting cross-class data
            collection.shortCrossClass(options);
            // preprocessing all classes being processed
            long timestamp1 = System.currentTimeMillis();
            process();
            Logger.global.info("[cross-class processed in " + (System.currentTimeMillis() - timestamp1) + " ms]");
            // outputting all processed classes
            if (options.getDestDir() != null) {
                processFiles(args, fromIndex, dumpAction);
            }
        } else {
            // preprocessing every file one by one
            processFiles(args, fromIndex, incrementalAction);
        }
        Logger.global.info("[done in " + (System.currentTimeMillis() - timestamp) + " ms]");
    }

    /**
     * Processes java bytecodes.
     */
    
    public void process(String[] args) throws IOException {
	process(args, 0);
    }
    
}
