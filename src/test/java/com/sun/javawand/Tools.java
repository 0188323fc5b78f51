package com.sun.javawand;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.opcode.OpcodeInfo;
import com.sun.javawand.tools.check.Check;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helpers: makes Java 1.4 class files with the Eclipse compiler, runs the programs and the
 * classes they write as their own java processes, and reads written classes back.
 */
public final class Tools {

    /** What one process printed and its exit status. */
    public static final class Run {
        public int status;
        public String out, err;
    }

    /** The folder of the test's Java 1.4 sources of one package. */
    public static File inputs(String pkg) {
        return new File("src/test/inputs", pkg);
    }

    /** Compiles the sources under the folders into dest with the ecj options. */
    public static File compile(File dest, String options, File[] sources) {
        String args = options + " -nowarn -d \"" + dest + "\"";
        for (int i = 0; i < sources.length; i++) {
            args += " \"" + sources[i] + "\"";
        }
        boolean ok = BatchCompiler.compile(args, new PrintWriter(System.out), new PrintWriter(System.err), null);
        assertTrue("ecj failed on " + Arrays.asList(sources), ok);
        return dest;
    }

    /** Compiles the sources under src into dest at -1.4 -target 1.4. */
    public static File compile(File src, File dest) {
        return compile(dest, "-1.4 -target 1.4", new File[] { src });
    }

    /** Runs mainClass with the given class path in a new java process. */
    public static Run java(String classPath, String mainClass, String[] args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt"), err = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        Run run = new Run();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        run.status = p.exitValue();
        run.out = Files.readString(out.toPath());
        run.err = Files.readString(err.toPath());
        out.delete();
        err.delete();
        return run;
    }

    /** Runs a program of the tool kit, e.g. "stress.Stress", as its users do. */
    public static Run tool(String program, String[] args) throws Exception {
        return tool("", program, args);
    }

    /** Runs a program with the class path entries of extraPath after the tool kit's classes. */
    public static Run tool(String extraPath, String program, String[] args) throws Exception {
        String classes = new File(Check.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        return java(classes + extraPath, "com.sun.javawand.tools." + program, args);
    }

    /** Runs a program that must succeed. */
    public static Run toolOk(String program, String[] args) throws Exception {
        Run run = tool(program, args);
        assertEquals(run.err, 0, run.status);
        return run;
    }

    /** Runs a compiled class and returns its output, which must end normally. */
    public static String runClass(File classPath, String mainClass) throws Exception {
        Run run = java(classPath.getPath(), mainClass, new String[0]);
        assertEquals(run.err, 0, run.status);
        return run.out;
    }

    /** All class files under dir, in a fixed order. */
    public static String[] classFiles(File dir) {
        List files = new ArrayList();
        File[] list = dir.listFiles();
        Arrays.sort(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                files.addAll(Arrays.asList(classFiles(list[i])));
            } else if (list[i].getName().endsWith(".class")) {
                files.add(list[i].getPath());
            }
        }
        return (String[]) files.toArray(new String[0]);
    }

    /** Reads a class file with the tool kit's own reader. */
    public static ClassFile read(File file) throws IOException {
        Options options = new Options() {
            protected void usage(OutputStream os) {
            }
        };
        InputStream in = new FileInputStream(file);
        try {
            return new ClassFile(options, in);
        } finally {
            in.close();
        }
    }

    public static Method method(ClassFile cf, String name) {
        for (java.util.Enumeration e = cf.getMethods(); e.hasMoreElements(); ) {
            Method m = (Method) e.nextElement();
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError("no method " + name + " in " + cf.getName());
    }

    /** The names of the methods of owner that a method of a class file calls, in code order. */
    public static List calls(File file, String name, String owner) throws IOException {
        ClassFile cf = read(file);
        ConstantPool cp = cf.getConstantPool();
        byte[] code = method(cf, name).getCodeAttr().getCode();
        List calls = new ArrayList();
        for (int pc = 0; pc < code.length; pc += OpcodeInfo.getSize(code, pc)) {
            if (OpcodeInfo.isInvoke(code[pc] & 0xff)) {
                int index = ((code[pc + 1] & 0xff) << 8) | (code[pc + 2] & 0xff);
                if (cp.getRefClass(index).equals(owner)) {
                    calls.add(cp.getRefName(index));
                }
            }
        }
        return calls;
    }
}
