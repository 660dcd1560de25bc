/*
 * Writes exceptions and errors, with their stack traces, to the Android error log under one tag.
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void logException(Exception ex) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
