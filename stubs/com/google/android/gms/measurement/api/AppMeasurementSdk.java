// Stand-in for the analytics backend's measurement service (the backend is not here): one a
// process, made with the options of its first call; it keeps the events and user properties it is
// given while measurement is on, printing each, and drops them when off.
package com.google.android.gms.measurement.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppMeasurementSdk {
    private static AppMeasurementSdk instance;
    private final List<String> events = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private boolean enabled;

    private AppMeasurementSdk(boolean enabled) {
        this.enabled = enabled;
    }

    public static synchronized AppMeasurementSdk getInstance(Context context, String origin, String appId, String appInstanceId, Bundle options) {
        if (instance == null) {
            instance = new AppMeasurementSdk(options == null || options.getBoolean("dataCollectionDefaultEnabled", true));
        }
        return instance;
    }

    public synchronized void logEvent(String origin, String name, Bundle params) {
        if (enabled) {
            events.add(origin + ":" + name + " " + params);
            System.out.println("[analytics] event " + origin + ":" + name + " " + params);
        }
    }

    public synchronized void setUserProperty(String origin, String name, Object value) {
        if (enabled) {
            userProperties.put(name, value);
            System.out.println("[analytics] user property " + origin + ":" + name + " " + value);
        }
    }

    public synchronized void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The kept events as "origin:name params", oldest first. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, Object> userProperties() {
        return new HashMap<>(userProperties);
    }
}
