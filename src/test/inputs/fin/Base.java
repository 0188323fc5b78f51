/*
 * Prints, for one object of each class, the sum of four calls that subclasses override or inherit.
 * Base gives 1+2+3+5 = 11, Mid gives 10+2+30+5 = 47, Leaf gives 10+2+30+50 = 92, and the final
 * Solo inherits everything from Base, giving 11.
 */
package fin;

public class Base {
    int pkg() { return 1; }
    int kept() { return 2; }
    private int own() { return 3; }
    public int pub() { return own(); }
    protected int prot() { return 5; }

    public static void main(String[] args) {
        Base[] all = { new Base(), new Mid(), new Leaf(), new Solo() };
        for (int i = 0; i < all.length; i++) {
            Base b = all[i];
            System.out.println(b.pkg() + b.kept() + b.pub() + b.prot());
        }
    }
}

class Mid extends Base {
    int pkg() { return 10; }
    public int pub() { return 30; }
}

class Leaf extends Mid {
    protected int prot() { return 50; }
}

abstract class Shape {
    abstract int area();
}

final class Solo extends Base {
}
