/*
 * Holds a list of decode paths for one data, resource and transcode type; only that list is kept
 * from the constructor, and toString shows it through each DecodePath's own toString.
 */
package load;

import java.util.List;

import pool.ThrowableListPool;

/** The decode paths that load Data as Transcode through ResourceType. */
public class LoadPath<Data, ResourceType, Transcode> {
    private final List<? extends DecodePath<Data, ResourceType, Transcode>> decodePaths;

    public LoadPath(Class<Data> dataClass, Class<ResourceType> resourceClass, Class<Transcode> transcodeClass,
            List<? extends DecodePath<Data, ResourceType, Transcode>> decodePaths, ThrowableListPool<Throwable> listPool) {
        // The list is held as given, so later changes made by the caller show up here.
        this.decodePaths = decodePaths;
    }

    @Override
    public String toString() {
        return "LoadPath{decodePaths=" + decodePaths + "}";
    }
}
