/*
 * sq adds x to itself x times, so sq(7) is 49 and any x of zero or less gives 0; Circle.area calls
 * sq(3).
 */
package drv;

public class Util {
    static int sq(int x) {
        int r = 0;
        for (int i = 0; i < x; i++) r += x;
        return r;
    }

    public static void main(String[] args) {
        System.out.println(sq(7) + " " + Text.my_tag$1("v", new int[] { 1, 2 }) + " " + new Circle().area());
    }
}

abstract class Shape {
    abstract int area();
}

class Circle extends Shape {
    int area() { return Util.sq(3); }
}
