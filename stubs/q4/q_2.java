// Stand-in for the analytics backend's preconditions helper (the backend is not here).
package q4;

public final class q_2 {
    private q_2() {
    }

    /** Returns the reference, or throws NullPointerException for null. */
    public static <T> T j(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
