/*
 * Null-safe equality, and the failure thrown when a late-initialized property is read before it is
 * set, naming the property.
 */
package checks;

public final class Equality {
    private Equality() {}

    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
