package app.jsbridge;

import kotlin.jvm.internal.Lambda;

import android.app.Application;
import android.content.Context;
import android.content.MutableContextWrapper;

import com.lorvetor.jsbridge.view.JSWebView;

import java.lang.ref.SoftReference;
import java.util.Stack;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

/**
 * Simple WebView pool that keeps preloaded views for reuse.
 *
 * Notes:
 * - Pool size default is 1; preloading is posted to the main thread poster as an idle handler.
 * - Obtained views are rebound to the provided context through their MutableContextWrapper.
 */
public final class WebViewPool {
    public static final WebViewPool INSTANCE;
    static {
        WebViewPool instance = new WebViewPool();
        INSTANCE = instance;
    }

    /**
     * Base context for preloaded views; preloadIfNeeded uses whatever is stored here.
     */
    public static Application application;

    /**
     * The stack is created on the first getPool call.
     */
    public static final Lazy pool = LazyKt.lazy(WebViewPool.StackFactory.INSTANCE);

    /**
     * preloadIfNeeded adds views only while the pool is smaller than this.
     */
    public static int maxPoolSize = 1;

    public WebViewPool() {
    }

    public Stack<SoftReference<JSWebView>> getPool() {
        return (Stack<SoftReference<JSWebView>>) pool.getValue();
    }

    /**
     * Obtain a WebView bound to the provided context. Reuses a pooled instance when possible.
     */
    public JSWebView obtainView(Context context) {
        JSWebView view;
        Stack<SoftReference<JSWebView>> pool = getPool();

        // A refill is scheduled only after a pooled view is actually reused; an empty pool or a
        // cleared reference just gives a fresh view.
        if (pool.isEmpty()) {
            view = createView(context);
            return view;
        } else {
            // Soft references let pooled views be reclaimed under memory pressure; a cleared one
            // is dropped here.
            view = pool.pop().get();
            if (view != null) {
                schedulePreload();
            } else {
                view = createView(context);
                return view;
            }
        }

        // 复用
        if (view != null) {
            // 更新Context（如果使用MutableContextWrapper）
            Context viewContext = view.getContext();
            // Rebinds a view that was preloaded with the application context to the caller's
            // context.
            if (viewContext instanceof MutableContextWrapper) {
                ((MutableContextWrapper) viewContext).setBaseContext(context);
            }
        }

        return view;
    }

    public JSWebView createView(Context context){
        // 使用MutableContextWrapper包装，可以在复用时更换Context
        MutableContextWrapper contextWrapper = new MutableContextWrapper(context);
        return new JSWebView(contextWrapper, null);
    }

    public void schedulePreload() {
        // Defers preloading until the main thread is idle.
        MainThreadPoster.INSTANCE.postIdleHandler( WebViewPool::preloadIfNeeded);
    }

    /**
     * Preload a WebView into the pool if below capacity.
     */
    public static boolean preloadIfNeeded() {
        // Adds at most one view per call and always returns false.
        if (INSTANCE.getPool().size() < maxPoolSize) {
            // 预热时使用Application Context
            Context context = application;
            MutableContextWrapper contextWrapper = new MutableContextWrapper(context);
            JSWebView view = new JSWebView(contextWrapper, null);
            INSTANCE.getPool().add(new SoftReference<>(view));
            return false;
        }
        return false;
    }

    // 内部类用于延迟初始化Stack
    public static final class StackFactory extends Lambda implements Function0 {
        public static final WebViewPool.StackFactory INSTANCE;

        public StackFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return new Stack();
        }

        static {
            StackFactory factory = new StackFactory();
            INSTANCE = factory;
        }
    }
}
