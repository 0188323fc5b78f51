/*
 * Declares a public method whose parameter type is the package-private class Gone.
 */
package rfl;

public class Base {
    public void use(Gone g) { }
}

class Gone {
}
