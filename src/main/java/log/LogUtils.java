/*
 * Short log helpers: info logs under the caller's tag, while error always uses the fixed tag
 * LogUtils.
 */
package log;

import android.util.Log;

/** Log lines of the game-side wrappers. */
public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
