/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sun.javawand.classfile;

class LocalVariableTableAttr$1 {

}
