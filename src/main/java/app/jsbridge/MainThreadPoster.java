/*
 * Lets any thread register a MessageQueue.IdleHandler on the main thread. postIdleHandler posts a
 * task to the shared main-looper Handler, and that task adds the idle handler to the queue of the
 * thread it runs on, which is the main thread.
 */
package app.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainThreadPoster {

    public static final MainThreadPoster INSTANCE = new MainThreadPoster();
    public static final Lazy mainHandlerLazy = LazyKt.lazy(MainHandlerInitializer.INSTANCE);

    private MainThreadPoster() {
    }

    /**
     * Uses the calling thread's queue, so a direct call needs a thread that has a Looper.
     */
    public static final void addIdleHandlerOnLooper(MessageQueue.IdleHandler handler) {
        Looper.myQueue().addIdleHandler(handler);
    }

    public final void postIdleHandler(MessageQueue.IdleHandler handler) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        Handler mainHandler = (Handler) mainHandlerLazy.getValue();
        Runnable idleRunnable = () -> addIdleHandlerOnLooper(handler);
        mainHandler.post(idleRunnable);
    }
}
