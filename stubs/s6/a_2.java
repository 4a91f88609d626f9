// Stand-in for the analytics backend's event (the backend is not here): a type and its payload.
package s6;

public final class a_2<T> {
    private final Class<T> type;
    private final T payload;

    public a_2(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> b() {
        return type;
    }

    /** The payload. */
    public T a() {
        return payload;
    }
}
