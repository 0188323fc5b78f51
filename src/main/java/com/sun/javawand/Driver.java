/*
 * Reads a driver file of Java-style method declarations and resolves each one against the loaded
 * class collection. init must run first to open the file named by the options and set up the
 * tokenizer. readSection then converts each declaration to a JVM descriptor through parseType,
 * parseIdentifier and parseSignature and looks the method up. error throws and warning logs,
 * though in wary mode both throw a driver format error, and handleError decides whether an escaped
 * failure stops the run or only drops the driver file.
 */
package com.sun.javawand;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.Method;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.HashSet;
import java.util.logging.Logger;

public class Driver {

    private static final String BYTE_TYPE = "B";
    private static final String CHAR_TYPE = "C";
    private static final String DOUBLE_TYPE = "D";
    private static final String FLOAT_TYPE = "F";
    private static final String INT_TYPE = "I";
    private static final String LONG_TYPE = "J";
    private static final String SHORT_TYPE = "S";
    private static final String BOOLEAN_TYPE = "Z";
    private static final String VOID_TYPE = "V";

    /**
     * Maps a primitive keyword or void to its descriptor letter, so "long" gives J; any other name
     * gives null, which tells parseType to build an object type.
     */
    public static String convertPrimitive(String type) {
        if (type.equals("int")) {
            return(INT_TYPE);
        } else if (type.equals("float")) {
            return(FLOAT_TYPE);
        } else if (type.equals("long")) {
            return(LONG_TYPE);
        } else if (type.equals("double")) {
            return(DOUBLE_TYPE);
        } else if (type.equals("byte")) {
            return(BYTE_TYPE);
        } else if (type.equals("short")) {
            return(SHORT_TYPE);
        } else if (type.equals("char")) {
            return(CHAR_TYPE);
        } else if (type.equals("boolean")) {
            return(BOOLEAN_TYPE);
        } else if (type.equals("void")) {
            return(VOID_TYPE);
        }
        return(null);
    }

    /**
     * Joins dot-separated words with '/', so java.lang.String becomes java/lang/String; the first
     * token that is not '.' is pushed back for the caller.
     */
    private String parseIdentifier() throws IOException {
        StringBuffer sb = new StringBuffer();
        for (;;) {
            if (tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
                error("identifier expected");
            }
            sb.append(tokenizer.sval);
            if (tokenizer.nextToken() != '.') {
                tokenizer.pushBack();
                return(new String(sb));
            }
            sb.append('/');
        }
    }

    private String parseType() throws IOException {
        String ident = parseIdentifier();
        String name = convertPrimitive(ident);
        StringBuffer sb = new StringBuffer();
        while (tokenizer.nextToken() == '[') {
            if (tokenizer.nextToken() != ']') {
                error("']' expected");
            }
            sb.append('[');
        }
        tokenizer.pushBack();
        return(new String(sb.append((name != null) ? name : "L" + ident + ";")));
    }

    /**
     * With return type V, (int, java.lang.String) gives (ILjava/lang/String;)V and () gives ()V.
     */
    private String parseSignature(String type) throws IOException {
        if (tokenizer.nextToken() != '(') {
            error("'(' expected");
        }
        StringBuffer sb = new StringBuffer("(");
        if (tokenizer.nextToken() != ')') {
            tokenizer.pushBack();
            for (;;) {
                sb.append(parseType());
                switch (tokenizer.nextToken()) {
                  case ',':
                    continue;
                  case ')':
                    break;
                  default:
                    error("')' expected");
                }
                // Reached only after ')'; a ',' continues the loop for the next argument instead.
                break;
            }
        }
        return(new String(sb.append(')').append(type)));
    }

    /**
     * Parses "returnType pkg.Class.method(args)". The last '/' splits the class from the method
     * name. Returns null, after a warning, when the method can not be resolved, and without one
     * for a class that is not processed now (unless in cross-class mode).
     */
    private Method evaluateMethod() throws IOException {
        String type = parseType();
        String fullname = parseIdentifier();
        String signature = parseSignature(type);
        // For void a.b.C.m() fullname is a/b/C/m, so the class is a/b/C and the method name is m.
        int dot = fullname.lastIndexOf('/');
        if (dot == -1) {
            error("fully qualified method name expected");
        }
        String classname = fullname.substring(0, dot);
        ClassFileBase cf = collection.getFromClassName(classname);
        if (cf == null || !(cf instanceof ClassFile)) {
            if (options.isCrossClass()) {
                warning("can not evaluate class " + classname.replace('/', '.') + " referenced in driver file");
            }
            return(null);
        }
        Method ret = cf.getMethod(fullname.substring(dot + 1), signature);
        if (ret == null) {
            warning("can not evaluate method " +
                               fullname.replace('/', '.') + signature +
                               " referenced in driver file");
        }
        return(ret);
    }

    /**
     * The peeked token is pushed back so evaluateMethod sees each declaration from its start.
     * Unresolved methods are left out of the set, and end of file inside a section fails in
     * parseIdentifier as a missing identifier.
     */
    protected final void readSection(HashSet set) throws IOException {
        if (tokenizer.nextToken() != '{') {
            error("'{' expected");
        }
        while (tokenizer.nextToken() != '}') {
            tokenizer.pushBack();
            Method m = evaluateMethod();
            if (m != null) {
                set.add(m);
            }
        }
    }

    /**
     * Discards tokens through the first '}' without tracking nesting.
     */
    protected final void skipSection() throws IOException {
        while (tokenizer.nextToken() != '}') {
            if (tokenizer.ttype == StreamTokenizer.TT_EOF) {
                error("'}' expected");
            }
        }
    }

    private String preprocessProblem(String s) {
        s += " (line " + tokenizer.lineno() + ")";
        // Wary mode throws here, so warnings as well as errors stop processing.
        if (options.isWary()) {
            throw new JWException(JWException.DRIVER_FORMAT_ERROR, s);
        }
        return(s);
    }

    protected final void error(String s) {
        throw new JWException(JWException.INNER_EXCEPTION, preprocessProblem(s));
    }

    protected final void warning(String s) {
        s = preprocessProblem(s);
        // The line suffix means the message is never empty, so charAt(0) always has a character to
        // read.
        Logger.global.warning(Character.toUpperCase(s.charAt(0)) + s.substring(1) + ". Ignoring it.");
    }

    protected void handleError(Exception e) {
        String msg = e.getMessage();
        if (options.isWary()) {
            // Managed exceptions keep their code in wary mode; inner errors and other exceptions
            // are rethrown as driver format errors with the same message.
            if (e instanceof JWException && ((JWException)e).getErrorCode() != JWException.INNER_EXCEPTION) {
                throw (JWException)e;
            } else {
                throw new JWException(JWException.DRIVER_FORMAT_ERROR, msg);
            }
        }
        Logger.global.warning("Driver file if malformed -" + msg +
                              ". Driver file is ignored.");
    }

    /**
     * '.' is made ordinary so it arrives as a separate token instead of being read as part of a
     * number. '_' and '$' are word characters, as in Java identifiers. Line ends are ignored, so a
     * declaration may span lines.
     */
    protected final void init() throws FileNotFoundException {
        // The tokenizer created here is read by every parsing method and by preprocessProblem, so
        // init comes before them.
        reader = new FileReader(options.getDriver());
        tokenizer = new StreamTokenizer(reader);
        tokenizer.eolIsSignificant(false);
        tokenizer.ordinaryChar('.');
        tokenizer.wordChars('_', '_');
        tokenizer.wordChars('$', '$');
    }

    protected Driver(Options opt, ClassFileCollection col) {
        options = opt;
        collection = col;
    }

    protected Options options;
    protected ClassFileCollection collection;
    protected FileReader reader;
    protected StreamTokenizer tokenizer;
}
