/*
 * Declares only one static method, one, which returns 1.
 */
package fin;

public class Top {
    static int one() { return 1; }
}
