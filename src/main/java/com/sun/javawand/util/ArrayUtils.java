/*
 * Reads and writes big-endian 16- and 32-bit values at a given offset in a byte array. Only the
 * array's own bounds are checked, so pos must leave room for 2 or 4 bytes.
 */
package com.sun.javawand.util;

public final class ArrayUtils {
    private ArrayUtils() { }

    /**
     * The high byte is sign-extended and the low byte masked, giving a value in -32768..32767.
     * Bytes FF 80 yield -128 here, while getUnsignedShort yields 65408.
     */
    public static int getShort(byte[] arr, int pos) {
        return arr[pos] << 8 | arr[pos + 1] & 0xff;
    }

    public static int getUnsignedShort(byte[] arr, int pos) {
        return (arr[pos] & 0xff) << 8 | arr[pos + 1] & 0xff;
    }

    public static int getInt(byte[] arr, int pos) {
        return arr[pos] << 24 |
              (arr[pos + 1] & 0xff) << 16 |
              (arr[pos + 2] & 0xff) << 8 |
              arr[pos + 3] & 0xff;
    }

    public static void putShort(byte[] arr, int pos, int val) {
        arr[pos] = (byte) (val >> 8);
        arr[pos + 1] = (byte) val;
    }

    /**
     * Stores the most significant byte first; each (byte) cast keeps only the low 8 bits of its
     * shifted value.
     */
    public static void putInt(byte[] arr, int pos, int val) {
        arr[pos] = (byte) (val >> 24);
        arr[pos + 1] = (byte) (val >> 16);
        arr[pos + 2] = (byte) (val >> 8);
        arr[pos + 3] = (byte) val;
    }
}
