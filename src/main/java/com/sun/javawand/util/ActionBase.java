/*
 * Callback base: perform does nothing and test returns false unless overridden.
 */
package com.sun.javawand.util;

public abstract class ActionBase {
    public void perform(Object object) { }
    public boolean test(Object object) { return false; }
}
