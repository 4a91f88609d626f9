package logging;

import android.util.Log;

/** Writes to the Android log under the tag "Logger". */
public final class ConsoleLogger implements Logger {

    @Override
    public void write(int priority, String message) {
        Log.println(priority, TAG, message);
    }
}
