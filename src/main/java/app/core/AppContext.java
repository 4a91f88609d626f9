package app.core;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. BaseApplication sets it
 * at start.
 */
public final class AppContext {
    private static Context applicationContext;

    private AppContext() {
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
