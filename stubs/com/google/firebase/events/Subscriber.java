// Stand-in for the analytics backend's event bus (the backend is not here): handlers subscribe to
// an event type and get each published event of that type on their executor.
package com.google.firebase.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class Subscriber {
    private final List<Object[]> subscriptions = new ArrayList<>();

    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        subscriptions.add(new Object[]{type, executor, handler});
    }

    @SuppressWarnings("unchecked")
    public <T> void publish(Event<T> event) {
        List<Object[]> current;
        synchronized (this) {
            current = new ArrayList<>(subscriptions);
        }
        for (Object[] s : current) {
            if (s[0] == event.getType()) {
                EventHandler<T> handler = (EventHandler<T>) s[2];
                ((Executor) s[1]).execute(() -> handler.handle(event));
            }
        }
    }
}
