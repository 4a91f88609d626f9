package load;

import java.util.List;

import pool.ThrowableListPool;

/** One way of decoding Data into ResourceType and transcoding that into Transcode. */
public class DecodePath<DataType, ResourceType, Transcode> {
    private final Class<DataType> dataClass;
    private final List<?> decoders;
    private final ThrowableListPool<Throwable> listPool;
    private final Object transcoder;
    private final String description;

    public DecodePath(Class<DataType> dataClass, Class<ResourceType> resourceClass, Class<Transcode> transcodeClass,
            List<?> decoders, ThrowableListPool<Throwable> listPool, Object transcoder) {
        this.dataClass = dataClass;
        this.decoders = decoders;
        this.listPool = listPool;
        this.transcoder = transcoder;
        this.description = "DecodePath{" + dataClass.getSimpleName() + "->" + resourceClass.getSimpleName()
                + "->" + transcodeClass.getSimpleName() + ", decoders=" + decoders + "}";
    }

    @Override
    public String toString() {
        return description;
    }
}
