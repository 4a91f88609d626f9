package logging;

import android.util.Log;

/**
 * The app's log: the statics format a message and write it through the console logger. An
 * implementation overrides write; the default writes nothing.
 */
public interface Logger {
    String TAG = "Logger";
    Logger CONSOLE = new ConsoleLogger();

    default void write(int priority, String message) {
    }

    static void log(String format, Object... args) {
        CONSOLE.write(Log.DEBUG, format(format, args));
    }

    static void logError(Throwable error, String format, Object... args) {
        CONSOLE.write(Log.ERROR, format(format, args) + (error == null ? "" : "\n" + Log.getStackTraceString(error)));
    }

    static void info(String format, Object... args) {
        CONSOLE.write(Log.INFO, format(format, args));
    }

    static void error(String format, Object... args) {
        CONSOLE.write(Log.ERROR, format(format, args));
    }

    /** Arguments without a place in the format (a tag and a message) are written after it. */
    static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        if (!format.contains("%")) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        return String.format(format, args);
    }
}
