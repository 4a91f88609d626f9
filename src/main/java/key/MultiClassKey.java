/*
 * Key made of three class references, for hash maps keyed by up to three types; a null slot
 * matches only another null.
 */
package key;

/**
 * A key of up to three classes; two keys are equal when all three classes are.
 */
public final class MultiClassKey {
    private Class<?> first;
    private Class<?> second;
    private Class<?> third;

    public MultiClassKey() {
    }

    /**
     * The no-argument constructor plus set() allow one key to be filled again for lookups; a key
     * must not be changed while it is stored in a hash map, or its hash no longer matches its
     * bucket.
     */
    public MultiClassKey(Class<?> first, Class<?> second, Class<?> third) {
        set(first, second, third);
    }

    public void set(Class<?> first, Class<?> second, Class<?> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MultiClassKey)) {
            return false;
        }
        MultiClassKey that = (MultiClassKey) o;
        // Classes are compared by identity, which for Class objects is the same as equality.
        return first == that.first && second == that.second && third == that.third;
    }

    @Override
    public int hashCode() {
        // Combines the three hashes the usual way, with null counting as 0: for (A, null, null)
        // the result is A's hash times 31 times 31.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }
}
