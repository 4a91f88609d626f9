// Stand-in for the analytics backend's "data collection default changed" event payload.
package j6;

public final class a_2 {
    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
