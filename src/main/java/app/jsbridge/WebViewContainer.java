/*
 * Wraps web content in a FrameLayout and receives page events as a WebViewListener. When a page
 * finishes loading it reports code 1004 to its JsContext's result callback, provided the Activity
 * is still alive. Its start and error callbacks are no-ops.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public final class WebViewContainer extends FrameLayout implements WebViewListeners.WebViewListener {

    /**
     * This reference is taken out of the shared listener list when the container is closed.
     */
    public WeakReference<WebViewListeners.WebViewListener> listener;
    /**
     * Set to null on close, which turns onPageFinished into a no-op.
     */
    public JsContext jsContext;

    public WebViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (jsContext != null) {
            final WeakReference<Activity> activityRef = jsContext.activityRef;
            if (activityRef != null) {
                Activity activity = activityRef.get();
                // A collected or finishing Activity suppresses the report, so callbacks never fire
                // into a closing screen.
                if (activity != null && !activity.isFinishing()) {
                    if (jsContext != null) {
                        if (jsContext.resultCallback != null) {
                            jsContext.resultCallback.invoke(Integer.valueOf(1004), "page loaded finish");
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
    }
}
