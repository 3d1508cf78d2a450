/*
 * Copies an array into a new growable ArrayList that doesn't depend on the array.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListBuilder {
    private ListBuilder() {}

    public static List<Object> of(Object[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
