// Stand-in for the analytics backend's event handler (the backend is not here).
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
