/*
 * Tests the command-line programs on several kinds of input. In a jar, class entries are rewritten
 * while other entries are copied. Files of unknown type are skipped, or under -wary end the run
 * with status 1. A run without input files prints the usage text. The arc sources are compiled
 * once into a shared folder before the tests. The helpers build or read archives from that folder
 * and compare entries by position, so the order of ENTRIES matters.
 */
package com.sun.javawand;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Archives and the options that all programs share.
 */
public class ProcessorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File classes;

    /** arc.Fin uses jsr for its finally, which the tools can not process. */
    @BeforeClass
    public static void compile() throws Exception {
        classes = Tools.compile(Tools.inputs("arc"), tmp.newFolder("classes"));
    }

    /**
     * This order fixes both the jar layout and the index comparison in assertRewritten. The
     * manifest and data.txt have no compiled file, so jar writes a generated text body for them,
     * while the arc/ folder entry gets no bytes.
     */
    private static final String[] ENTRIES = { "META-INF/MANIFEST.MF", "arc/", "arc/Fin.class", "arc/Loop.class", "arc/data.txt" };

    private static File jar(File dir) throws Exception {
        File jar = new File(dir, "in.jar");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
        for (int i = 0; i < ENTRIES.length; i++) {
            zos.putNextEntry(new ZipEntry(ENTRIES[i]));
            File file = new File(classes, ENTRIES[i]);
            // Entries that exist in the compiled folder get their file bytes; any other entry not
            // ending in a slash gets a manifest-style text naming it.
            if (file.isFile()) {
                zos.write(Files.readAllBytes(file.toPath()));
            } else if (!ENTRIES[i].endsWith("/")) {
                zos.write(("Manifest-Version: 1.0\nName: " + ENTRIES[i] + "\n").getBytes());
            }
        }
        zos.close();
        return jar;
    }

    /** The names and bytes of the entries of an archive. */
    private static List entries(File jar) throws Exception {
        List entries = new ArrayList();
        ZipFile zip = new ZipFile(jar);
        for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            // ISO-8859-1 maps every byte to one char, so entries with equal bytes give equal
            // strings and any changed byte shows up.
            entries.add(entry.getName() + ": " + new String(zip.getInputStream(entry).readAllBytes(), "ISO-8859-1"));
        }
        zip.close();
        return entries;
    }

    private static void assertRewritten(File in, File out) throws Exception {
        List before = entries(in), after = entries(out);
        // The comparison is by index, so the output must keep every input entry in its order. Only
        // Loop.class must differ; Fin.class, which the tool says it can not process, must come out
        // unchanged.
        assertEquals(ENTRIES.length, after.size());
        for (int i = 0; i < ENTRIES.length; i++) {
            if (ENTRIES[i].equals("arc/Loop.class")) {
                assertFalse(before.get(i).equals(after.get(i)));
            } else {
                assertEquals(before.get(i), after.get(i));
            }
        }
        // Running arc.Fin from both jars checks that the rewritten Loop.sum still prints the same
        // line.
        assertEquals(Tools.runClass(in, "arc.Fin"), Tools.runClass(out, "arc.Fin"));
    }

    @Test
    public void rewritesTheClassesOfAnArchiveAndKeepsTheRest() throws Exception {
        File jar = jar(tmp.newFolder());
        File dest = tmp.newFolder();
        // A fixed seed keeps the stress run repeatable; the result is written into dest under the
        // input jar's file name.
        Tools.Run run = Tools.toolOk("stress.Stress", new String[] { "-seed", "5", "-d", dest.getPath(), jar.getPath() });
        assertTrue(run.err, run.err.contains("WARNING: Can not process arc/Fin.class (" + jar + "). Skipping."));
        assertRewritten(jar, new File(dest, "in.jar"));

        // The second run writes into the input's own folder, so the jar is replaced in place and
        // is then compared against the untouched original.
        File copy = new File(tmp.newFolder(), "in.jar");
        Files.copy(jar.toPath(), copy.toPath());
        Tools.toolOk("stress.Stress", new String[] { "-seed", "5", "-d", copy.getParent(), copy.getPath() });
        assertRewritten(jar, copy);
    }

    @Test
    public void otherFilesAreSkippedOrStopAWaryRun() throws Exception {
        File text = tmp.newFile("notes.txt");
        File dest = tmp.newFolder();
        String loop = new File(classes, "arc/Loop.class").getPath();
        // Without -wary, an unknown file only draws a warning, and the class given after it is
        // still written.
        Tools.Run run = Tools.toolOk("opt.Optimizer", new String[] { "-d", dest.getPath(), text.getPath(), loop });
        assertTrue(run.err, run.err.contains("WARNING: File " + text + " has unknown type. Skipping."));
        assertTrue(new File(dest, "arc/Loop.class").exists());

        // Uses tool rather than toolOk, because this run is expected to end with status 1.
        run = Tools.tool("opt.Optimizer", new String[] { "-wary", "-d", dest.getPath(), text.getPath(), loop });
        assertEquals(1, run.status);
        assertTrue(run.err, run.err.contains("Input file has unknown type (not a class or archive). File: " + text));

        // -nowarn silences the skip warning entirely, so stderr stays empty.
        run = Tools.toolOk("opt.Optimizer", new String[] { "-nowarn", "-d", dest.getPath(), text.getPath() });
        assertEquals("", run.err);

        // -verbose makes the tool report timing for each processed file and for the whole run.
        run = Tools.toolOk("vc.VersionChange", new String[] { "1.2", "-verbose", "-d", dest.getPath(), loop });
        assertTrue(run.err, run.err.contains("INFO: [" + loop + " processed in "));
        assertTrue(run.err, run.err.contains("INFO: [done in "));
    }

    @Test
    public void withoutInputFilesEveryProgramPrintsItsUsage() throws Exception {
        // Each program must exit with status 1 and print its usage, both with no arguments at all
        // and with only an option.
        String[] programs = { "check.Check", "opt.Optimizer", "stress.Stress" };
        for (int i = 0; i < programs.length; i++) {
            Tools.Run run = Tools.tool(programs[i], new String[0]);
            assertEquals(1, run.status);
            assertTrue(run.err, run.err.startsWith("Usage: java com.sun.javawand.tools." + programs[i] + " <options> <input files>"));
            run = Tools.tool(programs[i], new String[] { "-verbose" });
            assertEquals(1, run.status);
            assertTrue(run.err, run.err.startsWith("Usage:"));
        }
        // With an input file, -help still runs the check: the option list goes to stderr and the
        // report to stdout. The plain compiled Loop carries no marker, so the report lists none.
        Tools.Run run = Tools.toolOk("check.Check", new String[] { "-help", new File(classes, "arc/Loop.class").getPath() });
        assertTrue(run.err, run.err.contains("  -nowarn      generate no warnings\n"));
        assertEquals("Jcov instrumented classes: none\n", run.out);
    }
}
