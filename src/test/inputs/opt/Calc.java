/*
 * Collects small methods of many kinds: static, private and final ones, try/catch, a switch, and
 * long or double constants. main and guarded call them so that their printed results can be
 * compared. main prints 42 1849 2.5 hello 1234567890123 on one line and 5 -1 9 97 -2 on the next.
 */
package opt;

import java.util.ArrayList;

public class Calc {
    long base = 40;
    static int hidden = 3;

    static int twice(int x) { return x + x; }
    private long sq(long v) { return v * v; }
    final double half(double d) { return d / 2; }
    static String greet() { return "hello"; }
    static long big() { return 1234567890123L; }
    static int abs(int x) { return x < 0 ? -x : x; }
    static int safeDiv(int a, int b) {
        try { return a / b; } catch (ArithmeticException e) { return -1; }
    }
    static int pick(int k) {
        try {
            switch (k) { case 0: return 7; case 1: return 8; case 2: return 9; default: return 5; }
        } catch (RuntimeException e) { return -1; }
    }
    static int pickAgain(int k) { return pick(k); }
    public static int count(ArrayList l) { return l.toArray().length; }
    protected static int prot() { return hidden; }

    int guarded(int a, int b) {
        try {
            int r = safeDiv(a, b);
            // When b is zero, safeDiv already returns -1, so the catch below is not reached and
            // guarded(9, 0) yields twice(-1) = -2; guarded(9, 3) gives abs(3 - 100) = 97.
            if (r < 0) r = twice(r); else r = abs(r - 100);
            return r;
        } catch (RuntimeException e) {
            return 0;
        }
    }
    /**
     * Loops forever only when b is true; main passes false.
     */
    static void spin(boolean b) { if (b) while (true) {} }

    public static void main(String[] args) {
        Calc c = new Calc();
        spin(false);
        int d = safeDiv(7, 0);
        int p = pickAgain(2);
        System.out.println(twice(21) + " " + c.sq(c.base + 3) + " " + c.half(5.0) + " " + greet() + " " + big());
        System.out.println(abs(-5) + " " + d + " " + p + " " + c.guarded(9, 3) + " " + c.guarded(9, 0));
    }
}
