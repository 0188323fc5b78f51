/*
 * Maps a target release string to class file minor and major version numbers and holds the release
 * chosen for the VersionChange tool. The static table is filled once. isSupported checks a string
 * against that table. setRelease must be given a supported value before the version getters are
 * called, because they look the stored release up in the table. The constructor finalizes the same
 * option groups as the other tools and clears the driver.
 */
package com.sun.javawand.tools.vc;

import com.sun.javawand.Options;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Class to parse options for the VersionChange tool.
 */
final class VCOptions extends Options {

    private final static class VersionEntry {
	private int minor;
	private int major;

	private VersionEntry(int minor, int major) {
	    this.minor  = minor;
	    this.major = major;
	}
    }

    /**
     * Table of version numbers.
     */
    private final static Hashtable versions;

    private String version;

    static {
	versions = new Hashtable();
	// For example, "1.1" yields minor 3 and major 45, while 1.2 to 1.4 use minor 0 with majors 46
	// to 48.
	versions.put("1.1", new VersionEntry(3, 45));
	versions.put("1.2", new VersionEntry(0, 46));
	versions.put("1.3", new VersionEntry(0, 47));
	versions.put("1.4", new VersionEntry(0, 48));
    }

    static boolean isSupported(String release) {
	return versions.containsKey(release);
    }

    VCOptions() {
	finalizeCrossClass();
	finalizeUseReflect();
	finalizeExe();
	setDriver(null);
    }

    /**
     * Returns the target release.
     */
    final String getRelease() {
	return version;
    }

    final void setRelease(String version) {
	this.version = version;
    }

    final int getMinorVersion() {
	return ((VersionEntry)versions.get(version)).minor;
    }

    final int getMajorVersion() {
	return ((VersionEntry)versions.get(version)).major;
    }

    /**
     * Prints out the usage.
     */
    protected final void usage(OutputStream out) throws IOException {
	out.write("Usage:\njava com.sun.javawand.tools.vc.VersionChange ".getBytes());
	out.write("<release> <options> <input files>\n\n".getBytes());
	out.write("<release> is a target VM version\n\n".getBytes());
	out.write("possible options include:\n".getBytes());
	usageGeneral(out);
    }
}
