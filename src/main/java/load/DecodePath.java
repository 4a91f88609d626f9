/*
 * Carries one decoding route from data type through resource type to transcode type; the
 * constructor turns the three class names and the decoders' text into a fixed description that
 * toString returns.
 */
package load;

import java.util.List;

import pool.ThrowableListPool;

/** One way of decoding Data into ResourceType and transcoding that into Transcode. */
public class DecodePath<DataType, ResourceType, Transcode> {
    private final String description;

    public DecodePath(Class<DataType> dataClass, Class<ResourceType> resourceClass, Class<Transcode> transcodeClass,
            List<?> decoders, ThrowableListPool<Throwable> listPool, Object transcoder) {
        // Built once here, for example "DecodePath{InputStream->Bitmap->Drawable,
        // decoders=[...]}".
        this.description = "DecodePath{" + dataClass.getSimpleName() + "->" + resourceClass.getSimpleName()
                + "->" + transcodeClass.getSimpleName() + ", decoders=" + decoders + "}";
    }

    @Override
    public String toString() {
        return description;
    }
}
