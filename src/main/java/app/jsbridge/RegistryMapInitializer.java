/*
 * Creates the empty HashMap of JsContext objects held by ContextRegistry's lazy value; the lazy
 * holder calls it once, on first access.
 */
package app.jsbridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RegistryMapInitializer extends Lambda implements Function0 {
    public static final RegistryMapInitializer INSTANCE = new RegistryMapInitializer();

    public RegistryMapInitializer() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new java.util.HashMap<String, JsContext>();
    }
}
