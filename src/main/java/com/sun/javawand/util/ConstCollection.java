/*
 * Holds shared boxed number constants, so callers can reuse one instance instead of allocating a
 * new one. The static block builds an Integer for each value from 0 through 65535 once, and the
 * named Integers i0 through i5 alias those cached entries.
 */
package com.sun.javawand.util;

public final class ConstCollection {
    /**
     * im1 is a separate instance, since the cache holds no negative values.
     */
    public static final Integer im1 = new Integer(-1);
    public static final Integer i0;
    public static final Integer i1;
    public static final Integer i2;
    public static final Integer i3;
    public static final Integer i4;
    public static final Integer i5;
    public static final Long l0 = new Long(0);
    public static final Long l1 = new Long(1);
    public static final Float f0 = new Float(0.0f);
    public static final Float f1 = new Float(1.0f);
    public static final Float f2 = new Float(2.0f);
    public static final Double d0 = new Double(0.0);
    public static final Double d1 = new Double(1.0);

    private static final int MAX_INTEGERS = 65536;
    private static final Integer[] integers;
    static {
        integers = new Integer[MAX_INTEGERS];
        for (int i = 0; i < MAX_INTEGERS; ++i) {
            integers[i] = new Integer(i);
        }
        i0 = integers[0];
        i1 = integers[1];
        i2 = integers[2];
        i3 = integers[3];
        i4 = integers[4];
        i5 = integers[5];
    }

    public static Integer getInt(int val) {
        // Values outside 0..65535, including negatives, get a fresh Integer on each call, so
        // getInt(70000) twice gives two distinct objects. In-range values always return the same
        // cached instance.
        return (val >= 0 && val < MAX_INTEGERS) ? integers[val] : new Integer(val);
    }
}
