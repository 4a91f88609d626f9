/*
 * Holds one process-wide list of weak references to web view listeners, created empty on first
 * access through a Kotlin lazy whose initializer is ListenerListFactory. JsBridgeActivity adds its
 * reference on create and removes it on destroy.
 */
package app.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WebViewListeners {
    public static final WebViewListeners INSTANCE = new WebViewListeners();
    /**
     * kotlin.lazy without a mode runs its initializer once under synchronization, so every caller
     * of getListeners gets the same list.
     */
    public static final Lazy listenersLazy = LazyKt.lazy(ListenerListFactory.INSTANCE);

    public final ArrayList<WeakReference<WebViewListener>> getListeners() {
        return (ArrayList) listenersLazy.getValue();
    }

    /**
     * Page lifecycle callbacks; each one mirrors the WebViewClient method of the same name.
     */
    public interface WebViewListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
        void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse errorResponse
        );
    }

    /**
     * Function0 initializer for the lazy; it is invoked once to build the empty list.
     */
    public static final class ListenerListFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
        public static final ListenerListFactory INSTANCE = new ListenerListFactory();

        public ListenerListFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return new ArrayList<>();
        }
    }
}
