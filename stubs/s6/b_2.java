// Stand-in for the analytics backend's event handler (the backend is not here).
package s6;

public interface b_2<T> {
    void a(a_2<T> event);
}
