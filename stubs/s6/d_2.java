// Stand-in for the analytics backend's event bus (the backend is not here): handlers subscribe to
// an event type and get each published event of that type on their executor.
package s6;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class d_2 {
    private final List<Object[]> subscriptions = new ArrayList<>();

    public synchronized <T> void a(Class<T> type, Executor executor, b_2<? super T> handler) {
        subscriptions.add(new Object[]{type, executor, handler});
    }

    @SuppressWarnings("unchecked")
    public <T> void publish(a_2<T> event) {
        List<Object[]> current;
        synchronized (this) {
            current = new ArrayList<>(subscriptions);
        }
        for (Object[] s : current) {
            if (s[0] == event.b()) {
                b_2<T> handler = (b_2<T>) s[2];
                ((Executor) s[1]).execute(() -> handler.a(event));
            }
        }
    }
}
