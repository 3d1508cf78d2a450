/*
 * Varargs front for ListBuilder that returns a growable list of the arguments.
 */
package collections;

import java.util.List;

public final class Lists {
    private Lists() {}

    public static List<Object> listOf(Object... items) {
        return ListBuilder.of(items);
    }
}
