/*
 * Handles the close-page bridge event by reporting it to the result callback and then tearing down
 * the WebView container, or finishing the Activity when no container is attached. handleEvent only
 * acts while the Activity reference is set, still alive and not finishing. Teardown runs on the UI
 * thread through closeWebView, which unregisters the container's page listener, clears the bridge
 * handler's event listeners, drops its JsContext and detaches it from its parent.
 */
package app.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;

/**
 * Handler for the close page event. Reports code 1001 to the result callback, then removes the
 * attached WebView container, or finishes the hosting Activity when there is none.
 */
public final class ClosePageHandler extends BaseEventHandler {
    /**
     * Each step is guarded, so this can run on a container whose listener, context or parent is
     * already gone; a container with no ViewGroup parent is just left unattached.
     */
    public static void closeWebView(WebViewContainer it) {
        if (it.listener != null) {
            WebViewListeners.INSTANCE.getListeners().remove(it.listener);
        }
        if (it.jsContext != null) {
            JsContext jsContext = it.jsContext;
            if (jsContext.handler != null) {
                jsContext.handler.eventListeners.clear();
            }
        }

        // Clearing jsContext makes WebViewContainer.onPageFinished skip its 1004 report for any
        // page event that arrives after closing.
        it.jsContext = null;
        it.clearAnimation();
        ViewGroup group;
        ViewParent parent = it.getParent();
        if (parent instanceof ViewGroup) {
            group = (ViewGroup) parent;
        } else {
            group = null;
        }

        if (group != null) {
            group.removeView(it);
        }

    }

    public ClosePageHandler(JsContext jsContext) {
        super(jsContext);
    }

    @Override
    public void handleEvent(String eventName, String dataParam, int callbackId) {
        JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
        if (bridgeConfig != null && bridgeConfig.isDebug()) {
            Log.d("JsBridge", "ClosePageEvent execute");
        }

        Activity activity;
        // An absent or cleared Activity reference, or one that is finishing, makes the whole event
        // a no-op: no callback, no removal, no finish.
        if (this.jsContext.activityRef != null) {
            activity = this.jsContext.activityRef.get();
            if (activity != null) {
                if (!activity.isFinishing()) {
                    if (this.jsContext != null) {
                        if (jsContext.resultCallback != null) {
                            jsContext.resultCallback.invoke(Integer.valueOf(1001), "closePage");
                        }
                    }

                    boolean hasWebView = false;
                    if (this.jsContext.webViewRef != null) {
                        WebViewContainer container = this.jsContext.webViewRef.get();
                        if (container != null) {
                            // The removal is posted, but hasWebView is set at once, so finish is
                            // skipped even though the container is removed later on the UI thread.
                            activity.runOnUiThread(() -> {
                                ClosePageHandler.closeWebView(container);
                            });
                            hasWebView = true;
                        }
                    }
                    if (!hasWebView) {
                        activity.finish();

                    }
                }
            }
        }
    }
}
