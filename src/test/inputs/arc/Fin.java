/*
 * Test program that calls a division whose try block has a finally clause.
 */
package arc;

public class Fin {
    static int div(int a) {
        // With a = 2, "finally" prints before 5 is returned to main.
        try { return 10 / a; } finally { System.out.println("finally"); }
    }

    public static void main(String[] args) {
        System.out.println(div(2) + " " + Loop.sum(4));
    }
}
