/*
 * Reports whether the app currently holds one runtime permission, checked against the context
 * saved in AppContext, so BaseApplication must have called AppContext.init before any call.
 */
package com.valdanix.wrapper;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.core.AppContext;

/** Whether the app holds a runtime permission. */
public final class PermissionWrapper {
    private PermissionWrapper() {
    }

    public static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(AppContext.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
