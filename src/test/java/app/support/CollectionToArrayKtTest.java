/*
 * Tests two array-copying helpers with collections whose reported size disagrees with what their
 * iterator yields. The expected results follow the iterator in every case. toObjectArray always
 * gives a new array. toTypedArray fills the caller's array when it is big enough and nulls the
 * slot after the last element; when the array is too small, it returns a new one with the same
 * component type.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CollectionToArrayKtTest {

    /** A collection whose size says one thing and whose iterator yields another. */
    private static java.util.Collection<Object> sized(int size, Object... items) {
        List<Object> list = Arrays.asList(items);
        return new AbstractCollection<Object>() {
            @Override public Iterator<Object> iterator() { return list.iterator(); }
            @Override public int size() { return size; }
        };
    }

    @Test
    public void toObjectArrayCopiesWhatTheIteratorYields() {
        assertArrayEquals(new Object[]{"a", "b"}, CollectionToArrayKtKt.toObjectArray(Arrays.asList("a", "b")));
        // Size 2 with four items gives all four, and size 3 with one item gives one, so the array
        // length comes from the iteration.
        assertArrayEquals(new Object[]{1, 2, 3, 4}, CollectionToArrayKtKt.toObjectArray(sized(2, 1, 2, 3, 4)));
        assertArrayEquals(new Object[]{1}, CollectionToArrayKtKt.toObjectArray(sized(3, 1)));
        assertEquals(0, CollectionToArrayKtKt.toObjectArray(Collections.emptyList()).length);
    }

    @Test
    public void toTypedArrayFillsALargeEnoughArrayAndMarksTheEnd() {
        Object[] target = {"x", "x", "x", "x"};
        assertSame(target, CollectionToArrayKtKt.toTypedArray(Arrays.asList("a", "b"), target));
        // Only the slot right after the two copied elements becomes null; index 3 keeps its "x".
        assertArrayEquals(new Object[]{"a", "b", null, "x"}, target);

        Object[] small = new String[1];
        Object[] grown = CollectionToArrayKtKt.toTypedArray(sized(2, "a", "b", "c"), small);
        assertArrayEquals(new Object[]{"a", "b", "c"}, grown);
        // The grown array keeps String as its component type, taken from the too-small target.
        assertEquals(String.class, grown.getClass().getComponentType());

        Object[] emptyTarget = {"x"};
        CollectionToArrayKtKt.toTypedArray(Collections.emptyList(), emptyTarget);
        // Even an empty collection nulls index 0 of the target.
        assertNull(emptyTarget[0]);
    }
}
