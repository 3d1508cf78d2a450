/*
 * Null-safe equality and hashing for strings and longs: a null string hashes to 0, and longs use
 * Long.hashCode.
 */
package values;

import checks.Equality;

public final class Values {
    private Values() {}

    public static boolean equal(String a, String b) {
        return Equality.areEqual(a, b);
    }

    public static boolean equal(long a, long b) {
        return a == b;
    }

    public static int hash(String value) {
        return value == null ? 0 : value.hashCode();
    }

    public static int hash(long value) {
        return Long.hashCode(value);
    }
}
