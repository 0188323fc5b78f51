/*
 * A subclass in another package calls Calc's protected static prot and prints 3.
 */
package opt2;

import opt.Calc;

public class Sub extends Calc {
    public static void main(String[] args) {
        System.out.println(Calc.prot());
    }
}
