/*
 * Declares an empty package-private class with no members.
 */
package com.sun.javawand.tools.vc;

class VCOptions$1 {
}
