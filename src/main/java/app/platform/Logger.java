/*
 * Writes warnings and errors to the Android log under one tag; errorFor puts the prefix before the
 * subject in the message.
 */
package app.platform;

import android.util.Log;

public final class Logger {
    public static final String TAG = "Stem";

    private Logger() {}

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** Logs prefix followed by subject. */
    public static void errorFor(String subject, String prefix) {
        Log.e(TAG, prefix + subject);
    }
}
