/*
 * An empty class with no fields, constructors or methods.
 */
package com.sun.javawand.classfile;

class CodeAttr$1 {
}
