package com.sun.javawand.tools;

import com.sun.javawand.Tools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Renames the class's SourceFile attribute, so that its file carries the named marker. */
    private static File mark(File plain, File marked, String attribute) throws Exception {
        byte[] bytes = Files.readAllBytes(plain.toPath());
        String text = new String(bytes, "ISO-8859-1");
        String changed = text.replace("\u0000\nSourceFile", "\u0000" + (char) attribute.length() + attribute);
        assertFalse(text.equals(changed));
        marked.getParentFile().mkdirs();
        Files.write(marked.toPath(), changed.getBytes("ISO-8859-1"));
        return marked;
    }

    @Test
    public void listsOnlyTheMarkedClasses() throws Exception {
        File out = Tools.compile(Tools.inputs("vc"), tmp.newFolder("out"));
        File plain = new File(out, "vc/Outer$Inner.class");
        File marked = mark(new File(out, "vc/Outer.class"), new File(tmp.getRoot(), "marked/vc/Outer.class"), "CompilationID");
        Tools.Run run = Tools.toolOk("check.Check", new String[] { marked.getPath(), plain.getPath() });
        assertEquals("Jcov instrumented classes:\nvc/Outer\n", run.out);

        run = Tools.toolOk("check.Check", new String[] { plain.getPath() });
        assertEquals("Jcov instrumented classes: none\n", run.out);
    }

    @Test
    public void olderClassesAreMarkedByTimeStamp() throws Exception {
        File out = Tools.compile(tmp.newFolder("out"), "-1.3 -target 1.1", new File[] { Tools.inputs("vc") });
        File stamped = mark(new File(out, "vc/Outer.class"), new File(tmp.getRoot(), "a/vc/Outer.class"), "TimeStamp");
        File wrong = mark(new File(out, "vc/Outer$Inner.class"), new File(tmp.getRoot(), "b/vc/Outer$Inner.class"), "CompilationID");
        Tools.Run run = Tools.toolOk("check.Check", new String[] { stamped.getPath(), wrong.getPath() });
        assertEquals("Jcov instrumented classes:\nvc/Outer\n", run.out);
    }
}
