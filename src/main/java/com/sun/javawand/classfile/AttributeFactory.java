package com.sun.javawand.classfile;

import com.sun.javawand.JWException;
import com.sun.javawand.Options;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * This is an attribute factory. It knows which name corresponds to what kind of
 * attribute and it holds the mapping of an attribute's name to the subclass of
 * Attribute that models the attribute.
 */

public final class AttributeFactory {
    /**
     * Maps an attribute name to a fully qualified class name. Each class is loaded by reflection,
     * so it needs an accessible no-argument constructor and must extend Attribute.
     */
    private static Hashtable attributes;
    static {
	attributes = new Hashtable();
	// First, add the built-in classfile attributes.
	attributes.put("ConstantValue",
		"com.sun.javawand.classfile.ConstantValueAttr");
	attributes.put("Code", "com.sun.javawand.classfile.CodeAttr");
	attributes.put("Exceptions",
		"com.sun.javawand.classfile.ExceptionsAttr");
	attributes.put("InnerClasses",
		"com.sun.javawand.classfile.InnerClassesAttr");
	attributes.put("Synthetic", "com.sun.javawand.classfile.SyntheticAttr");
	attributes.put("SourceFile",
		"com.sun.javawand.classfile.SourceFileAttr");
	attributes.put("LineNumberTable",
		"com.sun.javawand.classfile.LineNumberTableAttr");
	attributes.put("LocalVariableTable",
		"com.sun.javawand.classfile.LocalVariableTableAttr");
	attributes.put("Deprecated",
		"com.sun.javawand.classfile.DeprecatedAttr");
    }

    private AttributeFactory() {
    }

    /**
     * Replaces any existing mapping for the name, built-in ones included.
     */
    public static void addAttributeDefinition(String attributeName,
	    String subclassName) {
	attributes.put(attributeName, subclassName);
    }

    /**
     * Returns a new instance of the Attribute subclass registered for the given
     * name. For an unregistered name and non-null options, an UnknownAttr is
     * returned if unknown attributes are usable; otherwise a wary run throws
     * and any other run logs a warning and returns null.
     */
    public static Attribute createAttribute(String name, Options options) {
	String cls = (String) attributes.get(name);
	// With null options, the unknown-name handling below is skipped entirely.
	if (cls == null && options != null) {
	    if (options.unknownAttributesUsable()) {
		return new UnknownAttr(name);
	    } else if (options.isWary()) {
		// Cannot continue, so throw an exception
		throw new JWException(JWException.UNKNOWN_ATTRIBUTE, name);
	    } else {
		// Warn and ignore the attribute
		Logger.global.warning("Unknown attribute: " + name
			+ ". Ignoring it.");
		return null;
	    }
	}

	try {
	    // Create an instance of that class. Assume in that class there exist
	    // default constructor.
	    return (Attribute) Class.forName(cls).newInstance();
	} catch (ClassNotFoundException ex) {
	    throw new com.sun.javawand.JWException("Attribute " + name
		    + " has no definition.");
	} catch (InstantiationException ex) {
	    throw new com.sun.javawand.JWException("Can not create " + name
		    + " attribute from it's definition class (instantiation).");
	} catch (IllegalAccessException ex) {
	    throw new com.sun.javawand.JWException("Can not create " + name
		    + " attribute from it's definition class "
		    + "(illegal access).");
	}
    }

    static Attribute createAttribute(DataInputStream stream, ConstantPool cp)
	    throws IOException {
	// attribute_name_index (u2). The constant pool must already be read so the name can be
	// resolved.
	int nameIndex = stream.readUnsignedShort();
	String name = cp.getUtf8Bytes(nameIndex);

	Attribute attr = createAttribute(name, cp.classFile.options);
	// A null attribute is ignored. Its u4 length is read and that many bytes skipped, so the
	// stream lands on the next attribute.
	if (attr == null) {
	    // skip this attribute ... that is to be ignored for some reason
	    int attrLength = stream.readInt();
	    stream.skipBytes(attrLength);
	} else {
	    // Known attributes have their u4 length consumed here and read only the body. UnknownAttr
	    // is handed the stream with the length still unread.
	    if (!(attr instanceof UnknownAttr)) {
		// skip over the attribute length
		stream.readInt();
	    }
	    attr.read(stream, cp);
	}
	return attr;
    }
}
