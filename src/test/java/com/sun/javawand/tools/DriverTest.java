/*
 * Tests the optimizer's driver file, a text that lists methods under an inline section. Listed
 * methods are inlined into their callers while program output stays the same. Unknown sections and
 * methods are warned about and skipped, and a malformed file is ignored unless -wary turns it into
 * a failure. The drv classes are compiled once. Each case writes its driver text to a new file,
 * runs the tool on all drv class files into a fresh folder, and inspects the written call sites
 * with Tools.calls.
 */
package com.sun.javawand.tools;

import com.sun.javawand.Tools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DriverTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File drv;

    @BeforeClass
    public static void compile() throws Exception {
        drv = Tools.compile(Tools.inputs("drv"), tmp.newFolder("drv"));
    }

    /** Runs the Optimizer on the drv classes with a driver file of the given text. */
    private static Tools.Run optimize(String options, String driver, File dest) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), driver);
        // Space-separated options come first, then the driver and output flags, then every drv
        // class file in sorted order.
        List args = new ArrayList(Arrays.asList(options.split(" ")));
        args.addAll(Arrays.asList(new String[] { "-driver", file.getPath(), "-d", dest.getPath() }));
        args.addAll(Arrays.asList(Tools.classFiles(drv)));
        return Tools.tool("opt.Optimizer", (String[]) args.toArray(new String[0]));
    }

    /**
     * Returns, in code order, the names of owner's methods that the written method still calls; an
     * empty list means every such call was inlined.
     */
    private static List calls(File dest, String cls, String method, String owner) throws Exception {
        return Tools.calls(new File(dest, "drv/" + cls + ".class"), method, owner);
    }

    /**
     * Signatures use source-style type names; the warnings checked below show the tool reporting
     * them in descriptor form, such as (I)I.
     */
    private static final String DRIVER = "inline {\n"
        + "    int drv.Util.sq(int)\n"
        + "    java.lang.String drv.Text.my_tag$1(java.lang.String, int[])\n"
        + "}\n";

    @Test
    public void inlinesTheListedMethodsWhateverTheirSize() throws Exception {
        File dest = tmp.newFolder();
        // Outputs must match those of the unoptimized classes, and Util.main and Text.main no
        // longer call the listed methods of their own class.
        assertEquals(0, optimize("-nowarn", DRIVER, dest).status);
        assertEquals(Tools.runClass(drv, "drv.Util"), Tools.runClass(dest, "drv.Util"));
        assertEquals(Tools.runClass(drv, "drv.Text"), Tools.runClass(dest, "drv.Text"));
        assertTrue(calls(dest, "Util", "main", "drv/Util").isEmpty());
        assertTrue(calls(dest, "Text", "main", "drv/Text").isEmpty());
        // each class is processed alone
        assertEquals(Arrays.asList(new String[] { "sq" }), calls(dest, "Text", "main", "drv/Util"));

        dest = tmp.newFolder();
        // With -crossclass, calls from other classes are inlined too, including Text.main's call
        // to Util.sq and Circle.area's call in Util's file.
        assertEquals(0, optimize("-crossclass", DRIVER, dest).status);
        assertEquals(Tools.runClass(drv, "drv.Util"), Tools.runClass(dest, "drv.Util"));
        assertEquals(Tools.runClass(drv, "drv.Text"), Tools.runClass(dest, "drv.Text"));
        assertTrue(calls(dest, "Text", "main", "drv/Util").isEmpty());
        assertTrue(calls(dest, "Circle", "area", "drv/Util").isEmpty());
    }

    @Test
    public void skipsWhatItCanNotInline() throws Exception {
        File dest = tmp.newFolder();
        String driver = "other {\n    int drv.Util.sq(int)\n}\n" + DRIVER.replace("}", "    int drv.Util.missing(int)\n    int drv.Shape.area()\n}");
        Tools.Run run = optimize("-crossclass", driver, dest);
        // Neither the unknown method nor the abstract Shape.area stops the run, and the other
        // listed methods are still inlined into Circle.area.
        assertEquals(run.err, 0, run.status);
        assertTrue(run.err, run.err.contains("WARNING: Unknown section name: other (line 1). Ignoring it."));
        assertTrue(run.err, run.err.contains("WARNING: Can not evaluate method drv.Util.missing(I)I referenced in driver file (line 7)."));
        assertTrue(run.err, run.err.contains("WARNING: Method drv.Shape.area has no code to inline."));
        assertEquals(Tools.runClass(drv, "drv.Util"), Tools.runClass(dest, "drv.Util"));
        assertTrue(calls(dest, "Circle", "area", "drv/Util").isEmpty());
    }

    @Test
    public void aMalformedFileIsIgnoredOrStopsAWaryRun() throws Exception {
        File dest = tmp.newFolder();
        String driver = DRIVER.replace("(int)", "(int");
        Tools.Run run = optimize("-crossclass", driver, dest);
        assertEquals(run.err, 0, run.status);
        assertTrue(run.err, run.err.contains("')' expected (line 3). Driver file is ignored."));
        // An ignored driver still lets the run write its classes without inlining, so Circle.area
        // keeps its call to sq.
        assertTrue(new File(dest, "drv/Util.class").exists());
        assertEquals(Arrays.asList(new String[] { "sq" }), calls(dest, "Circle", "area", "drv/Util"));

        // With -wary, the same file ends the run with status 1.
        run = optimize("-crossclass -wary", driver, tmp.newFolder());
        assertEquals(1, run.status);
        assertTrue(run.err, run.err.contains("Malformed driver file: ')' expected (line 3)"));

        run = optimize("-crossclass", "other {\n    int drv.Util.sq(int)\n", tmp.newFolder());
        assertEquals(run.err, 0, run.status);
        assertTrue(run.err, run.err.contains("'}' expected (line 3). Driver file is ignored."));
    }
}
