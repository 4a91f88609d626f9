// Stand-in for the analytics backend's measurement service (the backend is not here): it keeps
// the events and user properties it is given while measurement is on, printing each, and drops
// them when off.
package j5;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a_2 {
    private final List<String> events = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private boolean enabled;

    public a_2(boolean enabled) {
        this.enabled = enabled;
    }

    /** Logs an event. */
    public synchronized void a(String origin, String name, Bundle params) {
        if (enabled) {
            events.add(origin + ":" + name + " " + params);
            System.out.println("[analytics] event " + origin + ":" + name + " " + params);
        }
    }

    /** Sets a user property. */
    public synchronized void b(String origin, String name, Object value) {
        if (enabled) {
            userProperties.put(name, value);
            System.out.println("[analytics] user property " + origin + ":" + name + " " + value);
        }
    }

    /** Switches measurement on or off. */
    public synchronized void c(boolean enabled) {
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
