package text;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {}

    /** True for an empty string or one of whitespace only. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** The pieces between separators, in order; empty pieces are kept. */
    public static List<String> split(String text, String separator) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        int next;
        while ((next = text.indexOf(separator, start)) >= 0) {
            pieces.add(text.substring(start, next));
            start = next + separator.length();
        }
        pieces.add(text.substring(start));
        return pieces;
    }

    public static boolean containsIgnoreCase(String text, String part, boolean ignoreCase) {
        if (!ignoreCase) return text.contains(part);
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) return true;
        }
        return false;
    }

    /** The part after the last c, or missing when the name holds no c. */
    public static String replaceChars(String name, char c, String missing) {
        int last = name.lastIndexOf(c);
        return last < 0 ? missing : name.substring(last + 1);
    }
}
