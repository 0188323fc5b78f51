/*
 * Appends each array element to s and wraps the result in angle brackets; main prints <t3>
 * followed by Util.sq(4) = 16.
 */
package drv;

public class Text {
    static String my_tag$1(String s, int[] n) {
        String r = s;
        for (int i = 0; i < n.length; i++) r = r + n[i];
        return "<" + r + ">";
    }

    public static void main(String[] args) {
        System.out.println(my_tag$1("t", new int[] { 3 }) + Util.sq(4));
    }
}
