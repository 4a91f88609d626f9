package pool;

/** The pool of throwable lists that a load or decode path collects its failures in. */
public final class ThrowableListPool<T> {
    public ThrowableListPool() {
    }
}
