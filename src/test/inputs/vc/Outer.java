/*
 * Calls a method of a static nested class and prints inner says 42.
 */
package vc;

public class Outer {
    static class Inner {
        int twice(int x) { return 2 * x; }
    }

    public static void main(String[] args) {
        System.out.println("inner says " + new Inner().twice(21));
    }
}
