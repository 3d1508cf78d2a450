/*
 * Builds a LinkedHashMap from key-value pairs. A repeated key keeps its first position but takes
 * the last value.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.StringPair;

public final class MapBuilder {
    private MapBuilder() {}

    /** A map of the pairs, in insertion order. */
    public static Map<String, Object> of(StringPair... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (StringPair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
