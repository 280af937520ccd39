/*
 * Tags every log line with one fixed tag, logging messages at debug level and exceptions with
 * their stack traces at error level, and joins string arrays.
 */
package com.lorvinix.sdk;

import android.util.Log;

/**
 * Logging and array helpers shared by the SDK classes.
 */
class PWUtils {

    private static final String TAG = "LorviNix";

    static void log(String message) {
        Log.d(TAG, message);
    }

    static void log(Exception exception) {
        Log.e(TAG, exception.toString(), exception);
    }

    /**
     * The first array's items, then the second's. A null first array counts as empty, since the
     * "read" session is reported with null tags.
     */
    static String[] concat(String[] first, String[] second) {
        if (first == null) {
            // second comes back as the same array, not a copy.
            return second;
        }
        // {"a"} with {"b","c"} gives a new array {"a","b","c"}.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
