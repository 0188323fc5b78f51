/*
 * Numbers and strings shared by the class file model: the magic number, the default and accepted
 * version range, constant pool tag bytes, access flag bits, predefined attribute names and
 * descriptor type characters. ClassFileBase implements this interface, so it and its subclasses
 * use the names without qualification.
 */
package com.sun.javawand.classfile;

public interface ClassFileConstants
{    //
     //Magic number 
     //
     public final static int MAGIC = 0xcafebabe;
     
     //
     // Default class file version
     //
     public final static short DEFAULT_MINOR_VERSION = 0;
     /**
      * The default 46.0 lies inside the accepted range, since 45 < 46 < 48.
      */
     public final static short DEFAULT_MAJOR_VERSION = 46;

     //
     // Java parsable files versions
     // top and bottom border
     //
     public final static short BOTTOM_BORDER_MINOR_VERSION = 0;
     /**
      * checkVersion accepts versions from this major.minor pair through the TOP pair inclusive;
      * any major strictly between the two is accepted for every minor.
      */
     public final static short BOTTOM_BORDER_MAJOR_VERSION = 45;
    
     public final static short TOP_BORDER_MINOR_VERSION = 0;
     public final static short TOP_BORDER_MAJOR_VERSION = 48;

     //
     // Java constants
     //
     public final static byte CONSTANT_CLASS		 = 7;
     /**
      * Tag bytes that start each constant pool entry and tell which kind of entry follows.
      */
     public final static byte CONSTANT_FIELDREF		 = 9;
     public final static byte CONSTANT_METHODREF		 = 10;
     public final static byte CONSTANT_INTERFACEMETHODREF = 11;
     public final static byte CONSTANT_STRING		 = 8;
     public final static byte CONSTANT_INTEGER		 = 3;
     public final static byte CONSTANT_FLOAT		 = 4;
     public final static byte CONSTANT_LONG		 = 5;
     public final static byte CONSTANT_DOUBLE 		 = 6;
     public final static byte CONSTANT_NAMEANDTYPE	 = 12;
     public final static byte CONSTANT_UTF8		 = 1;
    
     //
     // Access flags to this class and member
     //
     public final static short ACC_PUBLIC	  = 0x0001;
     public final static short ACC_PRIVATE	  = 0x0002; 	// field or method
     public final static short ACC_PROTECTED      = 0x0004; 	// field or method
     /**
      * Combined bits of the three visibility flags, so masking access with it gives zero only when
      * none of them is set.
      */
     public final static short ACC_PACKAGE        = 0x0007;  	// mask: public + private + protected
     public final static short ACC_STATIC	  = 0x0008; 	// field or method
     public final static short ACC_FINAL          = 0x0010; 	// class, field or method
   
     public final static short ACC_SYNCHRONIZED   = 0x0020; 	// method
     public final static short ACC_VOLATILE  	  = 0x0040; 	// field
     public final static short ACC_TRANSIENT      = 0x0080; 	// field

     public final static short ACC_NATIVE  	  = 0x0100; 	// method
     public final static short ACC_INTERFACE 	  = 0x0200; 	// class or interface
     public final static short ACC_ABSTRACT       = 0x0400; 	// class or method
     public final static short ACC_STRICT	  = 0x0800; 	// method
     
     /**
      * Shares its bit with ACC_SYNCHRONIZED; the meaning depends on whether the flags belong to a
      * class or a method, and checkAccess rejects it on interfaces.
      */
     public final static short ACC_SUPER 	  = 0x0020;   // class - use new semantics for invokespecial	
     //
     // String - predefined attributes
     //
     
     public final static String CONSTANTVALUE_ATTRIBUTE   = "ConstantValue";  // STATIC
     /**
      * These names are what ClassFile passes to the Attribute helpers when looking up, setting or
      * removing class attributes.
      */
     public final static String CODE_ATTRIBUTE	    	  = "Code";          
     public final static String EXCEPTIONS_ATTRIBUTE 	  = "Exceptions";
     public final static String INNERCLASSES_ATTRIBUTE 	  = "InnerClasses";  // Class
     public final static String SYNTHETIC_ATTRIBUTE       = "Synthetic";
     public final static String SOURCEFILE_ATTRIBUTE 	  = "SourceFile";    // CLass
     public final static String LINENUMBERTABLE_ATTRIBUTE = "LineNumberTable";   
     public final static String LOCALVARIABLETABLE_ATTRIBUTE = "LocalVariableTable";
     public final static String DEPRECATED_ATTRIBUTE 	  = "Deprecated";    //CLass, Method, Field
    
    //
    // Descriptor type characters
    //
    public final static char BYTE_TYPE 		= 'B';
    public final static char CHAR_TYPE 		= 'C';
    public final static char DOUBLE_TYPE 	= 'D';
    public final static char FLOAT_TYPE 	= 'F';
    public final static char INT_TYPE 		= 'I';
    public final static char LONG_TYPE 		= 'J';
    /**
     * Object types are written as this character, the slash-separated name and ';', for example
     * "Ljava/lang/String;", and each array dimension adds one ARRAY_TYPE in front.
     */
    public final static char INSTANCE_TYPE 	= 'L';
    public final static char SHORT_TYPE 	= 'S';
    public final static char BOOLEAN_TYPE 	= 'Z';
    public final static char ARRAY_TYPE  	= '[';
    public final static char VOID_TYPE          = 'V';
    
}
