/*
 * Calls Calc's static methods from another class and prints 8 hello 9 -1 8.
 */
package opt;

public class User {
    public static void main(String[] args) {
        int d = Calc.safeDiv(9, 0);
        int p = Calc.pick(1);
        System.out.println(Calc.twice(4) + " " + Calc.greet() + " " + Calc.abs(-9) + " " + d + " " + p);
    }
}
