package com.cocos.game;

import android.content.pm.ApplicationInfo;

import app.core.AppContext;

/** The app's build settings. */
public final class AppConfig {
    private AppConfig() {
    }

    /** True when the installed app is debuggable. */
    public static boolean isDebug() {
        return AppContext.getApplicationContext() != null
                && (AppContext.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
