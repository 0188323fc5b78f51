package com.sun.javawand;

/**
 * Version numbers and build stamp of the tool, shared as constants.
 */
public interface Constants {
    /**
     *  Major version of BCO tool
     */

    static final int MAJOR_VERSION = 1;

    /**
     *  Minor version of BCO tool
     */

    static final int MINOR_VERSION = 3;

    /**
     *  Last build time
     */
    static final String BUILD_INFO = "09/03/03 13:30:11";
}
