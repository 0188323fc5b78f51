/*
 * Filesystem helpers. One turns a slash-separated class name into a relative .class path using the
 * host separator. The other moves a file by renaming it, falling back to copy and delete when the
 * rename fails.
 */
package com.sun.javawand.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() { }

    public static String className2FileName(String name) {
        // Where the separator is already '/', the name is used as it stands.
        if (File.separatorChar == '/') {
            return name + ".class";
        }
        String prevPrefix = "";
        int fromIndex = 0;
        int index = 0;
        int length = name.length();
        // Each pass copies one slash-free segment and appends File.separator before the next one.
        // With a backslash separator, "a/b/C" becomes a\b\C.class.
        while (true) {
            while ((index < length) && (name.charAt(index) != '/')) {
                ++index;
            }
            String prefix = prevPrefix + name.substring(fromIndex, index);
            if (index == length) {
                return prefix + ".class";
            }
            prevPrefix = prefix + File.separator;
            fromIndex = ++index;
        }
    }

    public static void moveTo(File from, File to) throws IOException {
        if (from.renameTo(to)) {
            return;
        }
        // renameTo can fail, for example across file systems, so the bytes are copied in 1024-byte
        // chunks instead. The nested finally blocks close both streams even when a read or write
        // throws.
        FileInputStream in = new FileInputStream(from);
        try {
            FileOutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[1024];
                int bytes;
                while ((bytes = in.read(buf)) != -1) {
                    out.write(buf, 0, bytes);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Reached only after the copy completed without an exception, so the source is removed
        // only once the destination holds all its bytes.
        from.delete();
    }
}
