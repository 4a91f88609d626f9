package app.crash;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a failing helper from failing again: a class whose work threw is switched off for the
 * rest of the process, and the throwable is logged instead of crashing the app.
 */
public final class CrashGuard {
    private static final Set<Class<?>> disabled = Collections.synchronizedSet(new HashSet<>());

    private CrashGuard() {
    }

    public static boolean isDisabled(Class<?> cls) {
        return disabled.contains(cls);
    }

    public static void handleThrowable(Throwable throwable, Class<?> cls) {
        disabled.add(cls);
        Log.e("CrashGuard", cls.getName() + " disabled after an error", throwable);
    }
}
