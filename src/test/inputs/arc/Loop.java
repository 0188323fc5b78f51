/*
 * Adds even i and subtracts odd i below n, so sum(4) is 0-1+2-3 = -2.
 */
package arc;

public class Loop {
    static int sum(int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += i % 2 == 0 ? i : -i;
        return s;
    }
}
