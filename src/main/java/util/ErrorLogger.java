/*
 * Logs a throwable at error level under one tag.
 */
package util;

import android.util.Log;

public final class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void logError(Throwable error) {
        // valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
