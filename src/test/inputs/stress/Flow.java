/*
 * Exercises many bytecode shapes in one class. These include nested loops, every int and reference
 * comparison, dense and sparse switches, an exception handler, long, double and float constants,
 * large increments, and a loop body that can grow large. main prints the results for fixed
 * arguments, so that outputs of two runs can be compared line by line.
 */
package stress;

public class Flow {
    static int loops(int n) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            int j = i;
            while (j > 0) { s += j; j -= 3; }
            do { s ^= i; } while (s < 0);
        }
        return s;
    }
    /**
     * Each test adds a distinct power of two, so the sum records which branches were taken. When
     * main runs without arguments, o is non-null, and ifs(3, 5, o, null) gives
     * 2+8+16+128+256+2048+8192 = 10650.
     */
    static int ifs(int a, int b, Object o, Object p) {
        int r = 0;
        if (a == 0) r += 1;
        if (a != 0) r += 2;
        if (a < 0) r += 4;
        if (a >= 0) r += 8;
        if (a > 0) r += 16;
        if (a <= 0) r += 32;
        if (a == b) r += 64;
        if (a != b) r += 128;
        if (a < b) r += 256;
        if (a >= b) r += 512;
        if (a > b) r += 1024;
        if (a <= b) r += 2048;
        if (o == p) r += 4096;
        if (o != p) r += 8192;
        if (o == null) r += 16384;
        if (p != null) r += 32768;
        return r;
    }
    /**
     * dense(4) hits the gap between 3 and 5 and so returns -1, just like dense(9).
     */
    static int dense(int k) {
        switch (k) {
        case 1: return 10;
        case 2: return 20;
        case 3: return 30;
        case 5: return 50;
        default: return -1;
        }
    }
    static int sparse(int k) {
        switch (k) {
        case -2000000000: return 1;
        case 2000000000: return 3;
        default: return 4;
        }
    }
    static int guarded(int a, int b) {
        try { return a / b; } catch (ArithmeticException e) { return -1; }
    }
    static long longs(long a, double d) {
        // longs(99, 1.5) gives r = 297 + 1234567890123, and x = 3.75 + 10 = 13.75. Since r > a, r
        // drops by 13; then the float 3.25 adds 3, giving 1234567890410.
        long r = a * 3 + 1234567890123L;
        double x = d * 2.5 + 1e300 / 1e299;
        float f = 3.25f;
        if (r > a) r -= (long) x;
        return r + (long) f;
    }
    static String strs(int k) {
        if (k > 0) return "positive";
        return "other";
    }
    static int wideInc(int x) {
        // 1000 and -5000 do not fit in the signed byte operand of a plain iinc. wideInc(5) is 1005
        // + (2010 - 5000) + 70000 = 68015.
        x += 1000;
        int y = x * 2;
        y -= 5000;
        return x + y + 70000;
    }
    static int big(int n) {
        // s starts at 0, and only the s == 7 test in the body can change it, so big(3) returns 0
        // after three passes.
        int s = 0, i = 0;
        do {
            // LONG: the test puts statements here, so that the loop runs past 32 KB
            if (s == 7) s++;
            // LONG
        } while (++i < n);
        return s;
    }
    public static void main(String[] args) {
        Object o = args.length > 0 ? null : args;
        System.out.println(loops(10) + " " + ifs(3, 5, o, null) + " " + ifs(0, 0, null, o) + " " + ifs(-2, -7, o, o));
        System.out.println(dense(1) + " " + dense(3) + " " + dense(4) + " " + dense(9) + " " + sparse(-2000000000) + " " + sparse(2000000000) + " " + sparse(0));
        System.out.println(guarded(7, 2) + " " + guarded(7, 0) + " " + longs(99L, 1.5) + " " + strs(1) + " " + strs(-1) + " " + wideInc(5) + " " + big(3));
    }
}
