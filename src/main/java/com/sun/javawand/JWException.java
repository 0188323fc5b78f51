package com.sun.javawand;

/**
 * Base class for all exceptions, which are expected to occur during work of BCO tool
 */

public class JWException extends RuntimeException {

    /**
     *  Inner exception.
     */

    static public final int INNER_EXCEPTION = -1;

    /**
     *  Fatal error
     */

    static public final int FATAL_ERROR = 0;

    /**
     *  Input file type can not be detected. It is not class or archive
     */

    static public final int UNKNOWN_FILE_TYPE = 1;

    /**
     *  Input stream does not contain java class file
     */

    static public final int NOT_A_CLASS_FILE = 2;

    /**
     *  Unsupported class file format version
     */

    static public final int UNSUPPORTED_CLASS_FILE_VERSION = 3;

    /**
     *  Malformed class file
     */

    static public final int CLASS_FORMAT_ERROR = 4;

    /**
     *  Inconsistent access and modifier flags
     */

    static public final int INCONSISTENT_ACCESS_FLAGS = 5;

    /**
     *  Unknown attribute found in the class file
     */

    static public final int UNKNOWN_ATTRIBUTE = 6;

    /**
     *  Malformed driver file
     */

    static public final int DRIVER_FORMAT_ERROR = 7;

    /**
     *  Opcode is not supported yet
     */

    static public final int UNSUPPORTED_OPCODE = 8;

    /**
     *  Class can not be reflected
     */

    static public final int REFLECT_ERROR = 9;

    /**
     * Stays 0, the value of FATAL_ERROR, when the message-only constructor is used. Processor
     * therefore treats those exceptions as fatal.
     */
    private int errorCode;

    /**
     *  Constructor for exceptions, which are not expected to occur
     */

    public JWException(String msg) {
        // Used for errors that are not expected to occur. A request for a bug report is appended
        // to the message.
        super(msg + "\n\nUnexpected error occurred. Please, send bug report to bugs@tool.example\n");
    }

    /**
     * Gives the message prefix for a code. INNER_EXCEPTION gets an empty prefix and FATAL_ERROR a
     * null one. An unlisted code throws an unmanaged JWException while the constructor is still
     * running.
     */
    private static String getMessage(int code) {
        switch (code) {
          case INNER_EXCEPTION:
            return("");
          case UNKNOWN_FILE_TYPE:
            return("Input file has unknown type (not a class or archive).");
          case NOT_A_CLASS_FILE:
            return("Input stream does not contain Java class file.");
          case UNSUPPORTED_CLASS_FILE_VERSION:
            return("Unsupported class file format version:");
          case CLASS_FORMAT_ERROR:
            return("Malformed input class file.");
          case INCONSISTENT_ACCESS_FLAGS:
            return("Inconsistent access and modifier flags.");
          case UNKNOWN_ATTRIBUTE:
            return("Unknown attribute:");
          case DRIVER_FORMAT_ERROR:
            return("Malformed driver file:");

          case UNSUPPORTED_OPCODE:
            return("Opcode is temporary not supported:");
          case REFLECT_ERROR:
            return("Can not reflect class ");

          case FATAL_ERROR:
            return(null);

          default:
            throw new JWException("Unexpected error code for managed exception.");
        }
    }

    /**
     *  Constructor for exceptions, always expected to occur
     */

    public JWException(int code) {
        // FATAL_ERROR leaves the message null.
        super(getMessage(code));
        errorCode = code;
    }

    /**
     *  Constructor for exceptions, always expected to occur
     */

    public JWException(int code, String additionalMsg) {
        // The prefix and the detail are joined by a space, so for INNER_EXCEPTION the message
        // starts with " ".
        super(getMessage(code) + " " + additionalMsg);
        errorCode = code;
    }

    /**
     * Return error code
     */

    public final int getErrorCode() {
        return(errorCode);
    }

    /**
     * Is it inner exception?
     */

    public final boolean isInner() {
        return(errorCode == JWException.INNER_EXCEPTION);
    }

}
