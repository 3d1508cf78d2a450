/*
 * A string key and any value, the form MapBuilder takes.
 */
package tuples;

public final class StringPair {
    public final String key;
    public final Object value;

    public StringPair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
