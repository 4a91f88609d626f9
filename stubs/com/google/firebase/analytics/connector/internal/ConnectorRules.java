// Stand-in for the analytics connector's rules (the backend is not here): which origins may log,
// and which event and user property names are allowed. It changes no Bundle it is given.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class ConnectorRules {
    private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList("app", "fcm", "fiam"));
    private static final Pattern NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*");
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    private ConnectorRules() {
    }

    private static boolean validName(String name, int maxLength) {
        if (name == null || name.length() > maxLength || !NAME.matcher(name).matches()) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the origin may log. */
    public static boolean isOriginAllowed(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    /** Whether the event name is allowed, with at most 25 params. */
    public static boolean isEventAllowed(String name, Bundle params) {
        return validName(name, 40) && (params == null || params.size() <= 25);
    }

    /** Whether this origin may log this event: only "app" may log names ending in "_app". */
    public static boolean isEventAllowedFrom(String origin, String name, Bundle params) {
        return !name.endsWith("_app") || "app".equals(origin);
    }

    /** Prepares the params for logging: the origin travels beside them, so they stay as given. */
    public static void prepareParams(String origin, String name, Bundle params) {
    }

    /** Whether this origin may set the user property. */
    public static boolean isUserPropertyAllowed(String origin, String name) {
        return validName(name, 24);
    }
}
