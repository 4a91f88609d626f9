/*
 * Sends each analytics event to two destinations. Every overload logs the event locally, then
 * forwards the same name and optional payload to Analytics and then to FacebookAnalysisWrapper.
 * The overloads differ only in the payload type: none, a String or a Bundle.
 */
package com.cocos.game.analysis;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.valdanix.facebook.FacebookAnalysisWrapper;

import analytics.Analytics;

import logging.Logger;

@Keep
public class AnalysisWrapper {

    @Keep
    public static void logEvent(String event) {
        Logger.log("上报事件 %s", event);
        Analytics.logEvent(event);
        FacebookAnalysisWrapper.logEvent(event);
    }

    @Keep
    public static void logEvent(String event, String data) {
        Logger.log("上报事件 %s, data: %s", event, data);
        Analytics.logEvent(event, data);
        FacebookAnalysisWrapper.logEvent(event, data);
    }

    public static void logEvent(String event, Bundle data) {
        // data.toString() is called directly, so this overload needs a non-null Bundle.
        Logger.log("上报事件 %s, data: %s", event, data.toString());
        Analytics.logEvent(event, data);
        FacebookAnalysisWrapper.logEvent(event, data);
    }
}
