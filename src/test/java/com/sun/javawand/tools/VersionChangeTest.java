/*
 * Tests the VersionChange tool, which rewrites class files to the class-file version of a named
 * release. For release 1.1 the class files get version 45.3, lose their InnerClasses attribute and
 * must still run together. For 1.3 they get version 47.0 and keep that attribute. An unknown
 * release or an empty argument list ends with status 1 and a usage text on stderr.
 */
package com.sun.javawand.tools;

import com.sun.javawand.Tools;
import com.sun.javawand.classfile.ClassFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VersionChangeTest {
    /**
     * A per-test rule gives each test its own temporary root, so both tests can create folders
     * named out and dest.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void release11DropsInnerClassesAndStillRuns() throws Exception {
        File out = Tools.compile(Tools.inputs("vc"), tmp.newFolder("out"));
        File dest = tmp.newFolder("dest");
        // Both the outer and the inner class are passed, so every class the program loads gets
        // rewritten.
        String[] args = new String[] { "1.1", "-d", dest.getPath(), out + "/vc/Outer.class", out + "/vc/Outer$Inner.class" };
        Tools.toolOk("vc.VersionChange", args);
        for (int i = 0; i < 2; i++) {
            ClassFile cf = Tools.read(new File(dest, i == 0 ? "vc/Outer.class" : "vc/Outer$Inner.class"));
            assertEquals(45, cf.getMajorVersion());
            assertEquals(3, cf.getMinorVersion());
            assertNull(cf.getInnerClassAttr());
        }
        // Running from dest alone shows the two rewritten classes still load and work together
        // without InnerClasses.
        assertEquals("inner says 42\n", Tools.runClass(dest, "vc.Outer"));
    }

    @Test
    public void laterReleasesOnlyChangeTheVersion() throws Exception {
        // The "-1.3 -target 1.1" options make the input an older version than the 1.3 the tool is
        // asked for.
        File out = Tools.compile(tmp.newFolder("out"), "-1.3 -target 1.1", new File[] { Tools.inputs("vc") });
        File dest = tmp.newFolder("dest");
        Tools.toolOk("vc.VersionChange", new String[] { "1.3", "-d", dest.getPath(), out + "/vc/Outer.class" });
        ClassFile cf = Tools.read(new File(dest, "vc/Outer.class"));
        assertEquals(47, cf.getMajorVersion());
        assertEquals(0, cf.getMinorVersion());
        assertNotNull(cf.getInnerClassAttr());
    }

    @Test
    public void unknownOrMissingReleaseIsRefused() throws Exception {
        Tools.Run run = Tools.tool("vc.VersionChange", new String[] { "1.5", "x.class" });
        assertEquals(1, run.status);
        // The message names the rejected release on its first line, and the usage text follows.
        assertTrue(run.err, run.err.startsWith("invalid target release: 1.5\nUsage:"));
        run = Tools.tool("vc.VersionChange", new String[0]);
        assertEquals(1, run.status);
        assertTrue(run.err, run.err.startsWith("Usage:"));
    }
}
