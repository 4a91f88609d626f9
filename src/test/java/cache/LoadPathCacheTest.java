/*
 * Checks that LoadPathCache keys paths by the ordered triple of classes. A null put is stored as a
 * path that isEmptyPath recognises, while a key never put gives null.
 */
package cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import load.LoadPath;

import org.junit.Test;

public class LoadPathCacheTest {

    @Test
    public void pathsAreKeptByTheirThreeClassesAndANullPathIsEmpty() {
        LoadPathCache cache = new LoadPathCache();
        LoadPath<String, Integer, Long> path = new LoadPath<>(String.class, Integer.class, Long.class, Collections.emptyList(), null);
        assertNull(cache.getLoadPath(String.class, Integer.class, Long.class));

        cache.put(String.class, Integer.class, Long.class, path);
        // The null is kept as a marker entry rather than leaving the key absent, as the
        // isEmptyPath check below shows.
        cache.put(String.class, Long.class, Integer.class, null);

        assertSame(path, cache.getLoadPath(String.class, Integer.class, Long.class));
        assertFalse(cache.isEmptyPath(path));
        assertTrue(cache.isEmptyPath(cache.getLoadPath(String.class, Long.class, Integer.class)));
        // The same three classes in another order form a different key, so nothing is found.
        assertNull(cache.getLoadPath(Integer.class, String.class, Long.class));
    }
}
