/*
 * Extends Base and prints the result of the static method two, which is 2.
 */
package rfl;

public class App extends Base {
    static int two() { return 2; }

    public static void main(String[] args) {
        System.out.println(two());
    }
}
