/*
 * Tests the Stress tool, which rewrites stress/Flow.class using a random number generator seeded
 * from the command line. A long generated loop is spliced into a template source, and the result
 * is compiled and run once to record the expected output. Each test then compares the tool's
 * output class with that baseline. It checks that every seed prints the same, that seeds vary the
 * bytes of loops while main stays fixed, and that one seed always gives the same file.
 */
package com.sun.javawand.tools;

import com.sun.javawand.Tools;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StressTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File original;
    private static String expected;

    /** Compiles stress.Flow, whose method big gets a loop of over 32 KB of code in two blocks. */
    @BeforeClass
    public static void compile() throws Exception {
        // The stress subfolder gives Flow.java the directory layout of its package.
        File src = new File(tmp.newFolder("src", "stress"), "Flow.java");
        StringBuffer body = new StringBuffer();
        for (int k = 0; k < 1200; k++) {
            // Each k adds two statements, and the multiplier cycles 1 to 7. For k = 8 this gives
            // "s += i * 2; s ^= (s << 1) + 8;".
            body.append("s += i * " + (k % 7 + 1) + "; s ^= (s << 1) + " + k + ";\n");
        }
        String text = Files.readString(new File(Tools.inputs("stress"), "Flow.java").toPath());
        // The marker is replaced by the body followed by "//", so whatever came after the marker
        // on that line stays commented out.
        Files.writeString(src.toPath(), text.replace("// LONG", body + "//"));
        original = Tools.compile(src.getParentFile(), tmp.newFolder("original"));
        expected = Tools.runClass(original, "stress.Flow");
    }

    private static File stress(String seed) throws Exception {
        File dest = tmp.newFolder();
        Tools.Run run = Tools.toolOk("stress.Stress", new String[] { "-seed", seed, "-d", dest.getPath(), original + "/stress/Flow.class" });
        // The tool's stdout must be exactly one line echoing the seed.
        assertEquals("Random number generator seed is " + seed + "\n", run.out);
        return dest;
    }

    private static byte[] code(File dir, String method) throws Exception {
        return Tools.method(Tools.read(new File(dir, "stress/Flow.class")), method).getCodeAttr().getCode();
    }

    @Test
    public void everySeedGivesWorkingCode() throws Exception {
        byte[] first = null, main = null;
        boolean reordered = false;
        for (int seed = 1; seed <= 6; seed++) {
            File dest = stress(Integer.toString(seed));
            assertEquals("seed " + seed, expected, Tools.runClass(dest, "stress.Flow"));
            byte[] loops = code(dest, "loops");
            // This turns true once any seed's loops bytes differ from the previous seed's; the
            // first pass has nothing to compare and adds false.
            reordered |= first != null && !Arrays.equals(first, loops);
            first = loops;
            // main holds new, so its blocks keep their order
            assertTrue(main == null || Arrays.equals(main, code(dest, "main")));
            main = code(dest, "main");
        }
        // At least one of the six seeds must have reordered loops.
        assertTrue(reordered);
    }

    @Test
    public void theSameSeedGivesTheSameBytes() throws Exception {
        byte[] first = Files.readAllBytes(new File(stress("42"), "stress/Flow.class").toPath());
        byte[] second = Files.readAllBytes(new File(stress("42"), "stress/Flow.class").toPath());
        assertTrue(Arrays.equals(first, second));
        // Seed 42 must also produce a file that differs from the compiled original.
        assertFalse(Arrays.equals(first, Files.readAllBytes(new File(original, "stress/Flow.class").toPath())));
    }
}
