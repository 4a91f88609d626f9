/*
 * Sends analytics events to the Facebook SDK's AppEventsLogger, building a new logger against
 * BaseApplication.Instance on every call. The overloads differ only in how parameters arrive:
 * none, a ready Bundle, or a string that BundleUtils.toBundle converts.
 */
package com.valdanix.facebook;

import android.os.Bundle;

import androidx.annotation.Keep;

import bundle.BundleUtils;

import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.javascript.wrapper.BaseApplication;

/**
 * Static entry points for logging analytics events through the AppEventsLogger bound to
 * BaseApplication.Instance.
 */
@Keep
public class FacebookAnalysisWrapper {

    @Keep
    public static void logEvent(String eventName) {
        AppEventsLogger.newLogger(BaseApplication.Instance).logEvent(eventName);
    }

    @Keep
    public static void logEvent(String eventName, Bundle params) {
        AppEventsLogger.newLogger(BaseApplication.Instance).logEvent(eventName, params);
    }

    @Keep
    public static void logEvent(String eventName, String paramObject) {
        AppEventsLogger.newLogger(BaseApplication.Instance).logEvent(eventName, BundleUtils.toBundle(paramObject));
    }
}
