/*
 * Holds one process-wide map from String keys to JsContext objects, created by
 * RegistryMapInitializer on first access; every getRegistry call returns that same map.
 */
package app.jsbridge;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ContextRegistry {

    public static final ContextRegistry INSTANCE = new ContextRegistry();
    public static final Lazy registryLazy =
        LazyKt.lazy(RegistryMapInitializer.INSTANCE);

    private ContextRegistry() {
    }

    public final java.util.HashMap<String, JsContext> getRegistry() {
        return (java.util.HashMap<String, JsContext>) registryLazy.getValue();
    }
}
