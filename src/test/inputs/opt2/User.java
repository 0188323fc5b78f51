/*
 * Passes an ArrayList subclass holding one element to Calc.count, which prints 1.
 */
package opt2;

import java.util.ArrayList;
import opt.Calc;

public class User {
    public static void main(String[] args) {
        Bag l = new Bag();
        l.add("a");
        System.out.println(Calc.count(l));
    }
}

class Bag extends ArrayList {
}
