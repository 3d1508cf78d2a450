// Stand-in for AndroidX DocumentFile's helpers: one-column queries of a document.
package storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class IoUtils {
    private IoUtils() {}

    /** The column's text for the document, null when it has none or the query fails. */
    public static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    public static long queryLong(Context context, Uri uri, String column) {
        String value = queryString(context, uri, column);
        return value == null ? 0L : Long.parseLong(value);
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
