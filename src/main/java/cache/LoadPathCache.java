package cache;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import load.DecodePath;
import load.LoadPath;

import pool.ThrowableListPool;

import key.MultiClassKey;

import androidx.collection.ArrayMap;

/**
 * Caches the {@link LoadPath} stored for a combination of data class, resource class and
 * transcode class.
 */
public class LoadPathCache {
    // Stored in place of a null path
    private static final LoadPath<?, ?, ?> EMPTY_PATH =
            new LoadPath<Object, Object, Object>(Object.class, Object.class, Object.class,
            Collections.singletonList(
                    new DecodePath<Object, Object, Object>(Object.class, Object.class, Object.class,
                    Collections.emptyList(),
                    new ThrowableListPool<>(),
                    null
            )), null);
    /**
     * Every read and write is guarded by synchronized on this map.
     */
    private final ArrayMap<MultiClassKey, LoadPath<?,?,?>> pathMap = new ArrayMap<>();
    /**
     * Holds at most one spare key. getAndSet(null) hands it to a single caller, so two threads
     * never fill the same key at once.
     */
    private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

    private MultiClassKey getKey(
            Class<?> dataClass,
            Class<?> resourceClass,
            Class<?> transcodeClass) {
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    /**
     * Gets the {@link LoadPath} for the given key of data class, decoded class and transcoded
     * result class.
     * @param dataClass is the class which represents the data for transcoding
     * @param resourceClass is the class which represents the decoded resource
     * @param transcodeClass is the class which represents the transcoded resource
     */
    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> getLoadPath(
            Class<Data> dataClass,
            Class<TResource> resourceClass,
            Class<Transcode> transcodeClass) {
        // Returns null when nothing was put for these classes, and EMPTY_PATH when null was put.
        // isEmptyPath tells the two apart.
        MultiClassKey key = getKey(dataClass, resourceClass, transcodeClass);
        final LoadPath<Data, TResource, Transcode> result;
        synchronized (pathMap) {
            //noinspection unchecked
            result = (LoadPath<Data, TResource, Transcode>) pathMap.get(key);
        }
        // The lookup key is never stored in the map, so it can be handed back for the next lookup.
        reusableKey.set(key);
        return result;
    }

    public boolean isEmptyPath(LoadPath<?, ?, ?> path) {
        return EMPTY_PATH.equals(path);
    }

    public void put(
            Class<?> dataClass,
            Class<?> resourceClass,
            Class<?> transcodeClass,
            LoadPath<?, ?, ?> path) {
        synchronized (pathMap) {
            // A fresh key is needed because the map keeps it. The reusable key is changed on every
            // lookup.
            pathMap.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), path == null ? EMPTY_PATH : path);
        }
    }
}
