// Stand-in for Facebook's app events logger (the Facebook SDK is not here): one logger a process,
// keeping and printing every event it is given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AppEventsLogger {
    private static AppEventsLogger instance;
    private final List<String> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static synchronized AppEventsLogger newLogger(Context context) {
        if (instance == null) {
            instance = new AppEventsLogger();
        }
        return instance;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public synchronized void logEvent(String eventName, Bundle params) {
        events.add(params == null ? eventName : eventName + " " + params);
        System.out.println("[facebook] event " + events.get(events.size() - 1));
    }

    /** The kept events as "name" or "name params", oldest first. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }
}
