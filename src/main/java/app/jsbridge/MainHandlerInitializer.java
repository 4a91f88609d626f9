/*
 * Creates the Handler bound to the main looper when MainThreadPoster's lazy handler is first read;
 * the lazy holder runs it only once.
 */
package app.jsbridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MainHandlerInitializer extends Lambda implements Function0 {
    public static final MainHandlerInitializer INSTANCE = new MainHandlerInitializer();

    public MainHandlerInitializer() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new android.os.Handler(android.os.Looper.getMainLooper());
    }
}
