/*
 * Connects a WebView's JavaScript to native handlers. Page script calls callAppFunc, which posts
 * the call to the main thread, where dispatchEvent looks up the handler registered under the given
 * name. callJs goes the other way, running script in the WebView on the main thread. Handlers must
 * be added with registerEvent before the page calls them, or the call is only logged as a warning.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class JsCallManager
{
    /**
     * Held weakly so this manager does not keep the WebView alive. Once the WebView is collected,
     * callJs does nothing.
     */
    public final WeakReference<WebView> webViewRef;
    public final Handler handler;
    /**
     * Keyed by operation name, one handler per name.
     */
    public final HashMap<String, EventHandler> eventListeners;

    public JsCallManager(WebView webView)
    {
        Intrinsics.checkNotNullParameter(webView, "webView");
        this.webViewRef = new WeakReference<>(webView);
        // Bound to the main looper, so each dispatch and each evaluateJavascript runs on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.eventListeners = new HashMap<>();
    }

    public static final void evaluateJs(WebView webView, String jsStr)
    {
        Intrinsics.checkNotNullParameter(webView, "$this_apply");
        Intrinsics.checkNotNullParameter(jsStr, "jsStr");
        // Script results come back to logJsCallback.
        webView.evaluateJavascript(jsStr, JsCallManager::logJsCallback);
    }

    /**
     * Logs what the script returned, only when debug is on.
     */
    public static final void logJsCallback(String it)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("onAppFuncCallback js callback ");
        sb.append(it);
        String message = sb.toString();
        JsBridgeConfig config = JsKit.INSTANCE.getBridgeConfig();
        boolean value = false;
        if (config != null && config.isDebug())
        {
            value = true;
        }
        if (value)
        {
            Log.i("JsBridge", message);
        }
    }

    /**
     * Runs on the main thread. An unknown name is logged with its data and eventId and then
     * dropped, so it never reaches a handler.
     */
    public static final void dispatchEvent(JsCallManager manager, String optName, String data, int eventId)
    {
        Intrinsics.checkNotNullParameter(manager, "this$0");
        Intrinsics.checkNotNullParameter(optName, "$optName");
        Intrinsics.checkNotNullParameter(data, "$data");
        if (!manager.eventListeners.containsKey(optName))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("NoEvent execute , name = ");
            sb.append(optName);
            sb.append(" , data = ");
            sb.append(data);
            sb.append(" , eventId = ");
            sb.append(eventId);
            String message = sb.toString();
            Log.w("JsBridge", message);
        } else
        {
            EventHandler it = manager.eventListeners.get(optName);
            if (it != null)
            {
                it.handleEvent(optName, data, eventId);
            }
        }
    }

    /**
     * Registering a name that already exists replaces the earlier handler.
     */
    public final void registerEvent(String eventName, EventHandler event)
    {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(event, "event");
        this.eventListeners.put(eventName, event);
    }

    /**
     * Called by page script through the WebView bridge, which can be off the main thread, so the
     * work is handed to handler instead of running here.
     */
    @JavascriptInterface
    public final void callAppFunc(String optName, String data, int eventId)
    {
        Intrinsics.checkNotNullParameter(optName, "optName");
        Intrinsics.checkNotNullParameter(data, "data");
        StringBuilder sb = new StringBuilder();
        sb.append("callAppFunc name:");
        sb.append(optName);
        sb.append("---data=");
        sb.append(data);
        sb.append("---eventId:");
        sb.append(eventId);
        String message = sb.toString();
        JsBridgeConfig config = JsKit.INSTANCE.getBridgeConfig();
        boolean value = false;
        if (config != null && config.isDebug())
        {
            value = true;
        }
        if (value)
        {
            Log.d("JsBridge", message);
        }
        this.handler.post(() -> dispatchEvent(this, optName, data, eventId));
    }

    public final void callJs(String jsStr)
    {
        Intrinsics.checkNotNullParameter(jsStr, "jsStr");
        // If the WebView has already been collected, the script is skipped without any log.
        WebView it = this.webViewRef.get();
        if (it != null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("call js=");
            sb.append(jsStr);
            String message = sb.toString();
            JsBridgeConfig config = JsKit.INSTANCE.getBridgeConfig();
            boolean value = false;
            if (config != null && config.isDebug())
            {
                value = true;
            }
            if (value)
            {
                Log.d("JsBridge", message);
            }
            // Posted because evaluateJavascript must run on the UI thread.
            this.handler.post(() -> evaluateJs(it, jsStr));
        }
    }
}
