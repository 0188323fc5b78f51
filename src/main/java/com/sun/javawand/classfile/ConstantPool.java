/*
 * Loads a class file constant pool into an array indexed by pool slot, writes it back in the same
 * layout, and answers typed lookups by index. Slot 0 stays empty, and an item whose
 * takesTwoEntries is true leaves the slot after it null, so reading, writing and dumping all step
 * over that slot. Each lookup first calls checkIndex or checkItem, which throw a
 * CLASS_FORMAT_ERROR JWException on a bad index or tag. Reference lookups chain from a CPRef
 * through its class and name-and-type items down to UTF-8 strings. getUtf8Index uses the
 * string-to-index map that write fills or that setItems supplies.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.JWException;
import com.sun.javawand.util.ConstCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * Representation of a class file constant pool.
 */
public class ConstantPool implements ClassFileConstants {
  /**
   * The stream's count is the array length, so usable indexes run from 1 to count-1.
   */
  ConstantPool (ClassFile classFile, DataInputStream in)
    throws IOException
  {
    this.classFile = classFile;
    int s = in.readUnsignedShort ();
    items = new CPItem [s];
    // Note: 1st item is blank.
    for (int i = 1; i < items.length; ++i) {
      CPItem item = CPItem.read (in);
      items [i] = item;
      // The extra slot of a two-entry item is left null, so checkIndex later rejects it as a bad
      // index.
      if (item.takesTwoEntries ()) {
        ++i;
      }
    }
  }

  final void write (DataOutputStream out)
    throws IOException
  {
    // The map is created only when none exists, so a map given to setItems is added to rather than
    // replaced.
    if (indexes == null) {
      indexes = new Hashtable ();
    }
    // The count written is items.length, the same value the reading constructor consumed, so a
    // read pool writes back unchanged in size.
    out.writeShort (items.length);
    for (int i = 1; i < items.length; ++i) {
      CPItem item = items [i];
      item.write (out);
      // If a string occurs more than once in the pool, the last index is kept.
      if (item instanceof CPUtf8) {
        indexes.put (((CPUtf8)item).bytes, ConstCollection.getInt (i));
      }
      if (item.takesTwoEntries ()) {
        ++i;
      }
    }
  }

  public final CPItem[] getItems()
  {
    return items;
  }

  public final void setItems(CPItem[] items, Map indexes)
  {
    this.items = items;
    this.indexes = indexes;
  }

  // Access methods ==========================================================

  private void checkIndex (int i) {
    // This catches indexes past the end and the empty slots: index 0 and the second half of a
    // two-entry item.
    if (i >= items.length || items [i] == null) {
      throw new JWException (JWException.CLASS_FORMAT_ERROR,
                             "Bad index in the constant pool: "+i);
    }
  }

  private static void throwMalformedTag (int i) {
    throw new JWException (JWException.CLASS_FORMAT_ERROR,
                           "Constant pool item at index "+i+" has malformed tag.");
  }

  private void checkItem (int i, int tag)
  {
    checkIndex (i);
    if (items [i].getTag() != tag) {
      throwMalformedTag (i);
    }
  }

  public final String getClassName(int i)
  {
    checkItem (i, CONSTANT_CLASS);
    return getUtf8Bytes (((CPClass)items [i]).nameIndex);
  }

  /**
   * Any CPRef subclass is accepted, and the result comes from its class item's name string.
   */
  public final String getRefClass(int i)
  {
    checkIndex (i);
    CPItem item;
    if ((item = items [i]) instanceof CPRef) {
      return getClassName (((CPRef)item).classIndex);
    }
    throwMalformedTag (i);
    return null; // This will never be reached.
  }

  public final String getRefName(int i)
  {
    checkIndex (i);
    CPItem item;
    if ((item = items [i]) instanceof CPRef) {
      return getMemberName (((CPRef)item).nameAndTypeIndex);
    }
    throwMalformedTag (i);
    return null; // This will never be reached.
  }

  public final String getRefDescriptor(int i)
  {
    checkIndex (i);
    CPItem item;
    if ((item = items [i]) instanceof CPRef) {
      return getMemberDescriptor (((CPRef)item).nameAndTypeIndex);
    }
    throwMalformedTag (i);
    return null; // This will never be reached.
  }

  /**
   * Get wrapper object for the constant referenced by the index
   * in the constant pool.
   */
  public final Object getConstantValue (int i)
  {
    // Numeric tags return a boxed copy of the value, and CONSTANT_STRING returns the referenced
    // UTF-8 text itself, so a String result means a string constant.
    checkIndex (i);
    CPItem item = items [i];
    switch (item.getTag ()) {
      case CONSTANT_INTEGER:
        return new Integer (((CPInteger)item).value);
      case CONSTANT_FLOAT:
        return new Float (((CPFloat)item).value);
      case CONSTANT_LONG:
        return new Long (((CPLong)item).value);
      case CONSTANT_DOUBLE:
        return new Double (((CPDouble)item).value);
      case CONSTANT_STRING:
        return getUtf8Bytes (((CPString)item).stringIndex);
      default:
        throwMalformedTag (i);
        return null; // This will never be reached.
    }
  }

  final String getMemberName (int i) {
    checkItem (i, CONSTANT_NAMEANDTYPE);
    return getUtf8Bytes (((CPNameAndType)items [i]).nameIndex);
  }

  final String getMemberDescriptor (int i) {
    checkItem (i, CONSTANT_NAMEANDTYPE);
    return getUtf8Bytes (((CPNameAndType)items [i]).descriptorIndex);
  }

  final String getUtf8Bytes (int i) {
    checkItem (i, CONSTANT_UTF8);
    return ((CPUtf8)items [i]).bytes;
  }

  /**
   * Call this only after write or setItems has filled the map; a string with no entry makes get
   * return null, and intValue then throws NullPointerException.
   */
  final int getUtf8Index (String s) {
    return ((Integer)indexes.get (s)).intValue ();
  }

  public void dump (OutputStream out)
    throws IOException
  {
    out.write ("constant pool {\n".getBytes ());
    for (int i = 1; i < items.length; ++i) {
      CPItem item = items [i];
      out.write ("    ".getBytes ());
      item.dump (out, this);
      out.write ('\n');
      // Skipping here keeps the dump in step with the slot layout that the constructor built.
      if (item.takesTwoEntries ()) {
        ++i;
      }
    }
    out.write ("}\n".getBytes ());
  }

  // Internal fields =========================================================

  ClassFile classFile;
  /**
   * Indexed directly by constant pool index, with null at 0 and after each two-entry item.
   */
  CPItem [] items;
  private Map indexes; // utf8 string to its pool index
}
