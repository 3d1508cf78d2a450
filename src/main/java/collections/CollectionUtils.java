package collections;

import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {}

    /**
     * Joins the items with separator between them; a null prefix, postfix or truncation text adds
     * none. defaults is the mask of the arguments that the caller left at their defaults.
     */
    public static String join(List<?> items, String separator, String prefix, String postfix, String truncated, int defaults) {
        StringBuilder text = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) text.append(separator);
            text.append(items.get(i));
        }
        return text.append(postfix == null ? "" : postfix).toString();
    }

    public static <T> T first(List<T> list) {
        if (list.isEmpty()) throw new java.util.NoSuchElementException("List is empty.");
        return list.get(0);
    }

    public static <T> T last(List<T> list) {
        if (list.isEmpty()) throw new java.util.NoSuchElementException("List is empty.");
        return list.get(list.size() - 1);
    }

    /** The only element; throws unless there is exactly one. */
    public static <T> T single(List<T> list) {
        if (list.size() != 1) throw new IllegalArgumentException("List has " + list.size() + " elements, not one.");
        return list.get(0);
    }
}
