/*
 * Tests the Optimizer tool on sample classes that are compiled once, before any test, into a
 * shared temporary tree. Each test runs the tool with a set of options into a fresh folder. It
 * then checks that the output prints the same as the input and has the expected shape: which calls
 * remain in a method, the size of an exception table, or which classes and methods are final. The
 * opt and opt2 inputs feed the inlining tests, and the fin inputs feed the finalizing tests. The
 * rfl inputs are compiled inside their own test because that test deletes one of their classes.
 */
package com.sun.javawand.tools;

import com.sun.javawand.Tools;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.Method;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptimizerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once by compile and only read afterwards; every test writes to its own new folder, so
     * tests never change these trees.
     */
    private static File opt, fin;

    @BeforeClass
    public static void compile() throws Exception {
        // The opt and opt2 sources compile into one output folder with the "-1.4 -target 1.4"
        // options, so classes of both packages sit in one tree.
        opt = Tools.compile(tmp.newFolder("opt"), "-1.4 -target 1.4", new File[] { Tools.inputs("opt"), Tools.inputs("opt2") });
        fin = Tools.compile(Tools.inputs("fin"), tmp.newFolder("fin"));
    }

    /** Runs the Optimizer with the options on the classes under dir, writing to dest. */
    private static Tools.Run optimize(String options, File dir, File dest) throws Exception {
        // Each space-separated word becomes one argument, and -d, the destination and every class
        // file under dir follow it in that order.
        List args = new ArrayList(Arrays.asList(options.split(" ")));
        args.add("-d");
        args.add(dest.getPath());
        args.addAll(Arrays.asList(Tools.classFiles(dir)));
        // The raw List needs the cast back to String[] before the arguments reach the tool.
        return Tools.toolOk("opt.Optimizer", (String[]) args.toArray(new String[0]));
    }

    private static void assertRunsAsOriginal(File dest, String mainClass) throws Exception {
        // The opt tree is the baseline, so this fits only classes compiled from the opt and opt2
        // inputs.
        assertEquals(Tools.runClass(opt, mainClass), Tools.runClass(dest, mainClass));
    }

    private static List names(String names) {
        return Arrays.asList(names.split(" "));
    }

    @Test
    public void inlinesSmallMethodsOfTheSameClass() throws Exception {
        File dest = tmp.newFolder();
        optimize("-inline", opt, dest);
        assertRunsAsOriginal(dest, "opt.Calc");
        File calc = new File(dest, "opt/Calc.class");
        // With plain -inline, main still calls pick and abs. With -inline:64 below, only <init>
        // and both guarded calls remain, so the larger limit lets pick and abs be pasted in.
        assertEquals(names("<init> pick abs guarded guarded"), Tools.calls(calc, "main", "opt/Calc"));

        dest = tmp.newFolder();
        optimize("-inline:64", opt, dest);
        assertRunsAsOriginal(dest, "opt.Calc");
        calc = new File(dest, "opt/Calc.class");
        assertEquals(names("<init> guarded guarded"), Tools.calls(calc, "main", "opt/Calc"));
        // After inlining, guarded no longer calls any method of opt/Calc.
        assertTrue(Tools.calls(calc, "guarded", "opt/Calc").isEmpty());
        // one range for guarded's own handler, one for the handler pasted with safeDiv
        Method guarded = Tools.method(Tools.read(calc), "guarded");
        assertEquals(2, guarded.getCodeAttr().getExceptionTable().size());
    }

    @Test
    public void inlinesAcrossClassesThatMayReachTheBody() throws Exception {
        File dest = tmp.newFolder();
        optimize("-crossclass -inline:64", opt, dest);
        assertRunsAsOriginal(dest, "opt.User");
        assertRunsAsOriginal(dest, "opt2.User");
        // prot reads a package field, so its body stays out of the subclass in another package
        assertRunsAsOriginal(dest, "opt2.Sub");
        assertTrue(Tools.calls(new File(dest, "opt/User.class"), "main", "opt/Calc").isEmpty());
        // count calls a library class, which is known only with -usereflect
        assertEquals(names("count"), Tools.calls(new File(dest, "opt2/User.class"), "main", "opt/Calc"));

        dest = tmp.newFolder();
        // Adding -usereflect lets the count call be inlined as well, so opt2.User's main keeps no
        // call into opt/Calc.
        optimize("-crossclass -usereflect -inline:64", opt, dest);
        assertRunsAsOriginal(dest, "opt2.User");
        assertTrue(Tools.calls(new File(dest, "opt2/User.class"), "main", "opt/Calc").isEmpty());
    }

    @Test
    public void aClassThatCanNotBeReflectedIsOnlyWarnedAbout() throws Exception {
        // Base loads, but its method names the missing class Gone
        File rfl = Tools.compile(Tools.inputs("rfl"), tmp.newFolder("rfl"));
        // Deleting Gone after compiling makes Base load while its method still names a class that
        // cannot be found.
        assertTrue(new File(rfl, "rfl/Gone.class").delete());
        File dest = tmp.newFolder();
        // This uses tool rather than toolOk, so the status and stderr are checked here; the extra
        // first argument puts the rfl tree on the path.
        Tools.Run run = Tools.tool(File.pathSeparator + rfl, "opt.Optimizer", new String[] {
            "-crossclass", "-usereflect", "-inline", "-d", dest.getPath(), new File(rfl, "rfl/App.class").getPath() });
        // A class that cannot be reflected yields exit status 0, with stderr as the failure
        // message.
        assertEquals(run.err, 0, run.status);
        assertTrue(run.err, run.err.contains("WARNING: Class rfl/Base can not be reflected"));
        // Only App.class is written to dest, so the run puts dest first and rfl after it to find
        // the other classes.
        assertEquals("2\n", Tools.runClass(new File(dest + File.pathSeparator + rfl), "rfl.App"));
        // Main's call into rfl/App is still inlined even though Base could not be reflected.
        assertTrue(Tools.calls(new File(dest, "rfl/App.class"), "main", "rfl/App").isEmpty());
    }

    /** The names of the final classes and methods under dir. */
    private static TreeSet finals(File dir) throws Exception {
        // A sorted set makes the comparison ignore file order. Classes go in as their name, such
        // as fin/Leaf, and methods as class plus "." plus name, such as fin/Top.one, so same-named
        // overloads collapse into one entry.
        TreeSet finals = new TreeSet();
        String[] files = Tools.classFiles(dir);
        for (int i = 0; i < files.length; i++) {
            ClassFile cf = Tools.read(new File(files[i]));
            if (cf.isFinal()) {
                finals.add(cf.getName());
            }
            for (Enumeration e = cf.getMethods(); e.hasMoreElements(); ) {
                Method m = (Method) e.nextElement();
                if (m.isFinal()) {
                    finals.add(cf.getName() + "." + m.getName());
                }
            }
        }
        return finals;
    }

    @Test
    public void finalizesWhatNothingOverrides() throws Exception {
        // Solo is final in the source
        File dest = tmp.newFolder();
        // Without -exe, six names come out final, and Solo only because its source declares it
        // final.
        optimize("-crossclass -finalize", fin, dest);
        assertEquals(Tools.runClass(fin, "fin.Base"), Tools.runClass(dest, "fin.Base"));
        assertEquals(new TreeSet(names("fin/Base.kept fin/Base.own fin/Leaf fin/Mid.pkg fin/Solo fin/Top.one")), finals(dest));

        dest = tmp.newFolder();
        // Adding -exe makes four more final: Base.main, Leaf.prot, Mid.pub and the class Top.
        optimize("-crossclass -finalize -exe", fin, dest);
        assertEquals(Tools.runClass(fin, "fin.Base"), Tools.runClass(dest, "fin.Base"));
        assertEquals(new TreeSet(names("fin/Base.kept fin/Base.main fin/Base.own fin/Leaf fin/Leaf.prot fin/Mid.pkg "
            + "fin/Mid.pub fin/Solo fin/Top fin/Top.one")), finals(dest));
    }

    @Test
    public void finalizingNeedsCrossClassMode() throws Exception {
        File dest = tmp.newFolder();
        Tools.Run run = optimize("-finalize", fin, dest);
        assertTrue(run.err, run.err.contains("WARNING: Can not perform finalizing (cross class processing is disabled)"));
        String[] files = Tools.classFiles(fin);
        for (int i = 0; i < files.length; i++) {
            // Each written file's path is the input path with fin's prefix swapped for dest, so
            // fin/fin/Leaf.class maps to dest/fin/Leaf.class; this relies on classFiles returning
            // paths that start with fin's path.
            File written = new File(dest, files[i].substring(fin.getPath().length()));
            // Byte-for-byte equality shows the warned-about run changed nothing.
            assertTrue(Arrays.equals(Files.readAllBytes(new File(files[i]).toPath()), Files.readAllBytes(written.toPath())));
        }
    }
}
