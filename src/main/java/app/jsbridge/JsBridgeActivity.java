/*
 * Abstract base activity that hosts a JSWebView for one bridge session and ties it to that
 * session's shared JsContext. onCreate finds the context through an intent key, gives it a weak
 * reference back to this activity and registers the activity in the global WebViewListeners list.
 * onDestroy undoes those steps, destroys the web view and reports code 1002 to the session's
 * result callback. In between, the activity reports page load as 1004, forwards results of request
 * 1001 to the web view, sends permission outcomes for request 1002 back to JavaScript, and applies
 * or removes immersive mode whenever window focus changes.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.events.RequestPermissionEvent;
import com.lorvetor.jsbridge.view.JSWebView;

import java.lang.ref.WeakReference;

public abstract class JsBridgeActivity extends androidx.appcompat.app.AppCompatActivity implements WebViewListeners.WebViewListener {
    /**
     * The same WeakReference object is kept so that onDestroy can remove it from the shared list;
     * WeakReference compares by identity, so a new wrapper would not match.
     */
    public WeakReference<WebViewListeners.WebViewListener> listenerRef;
    /**
     * Read on each window focus change to choose between enabling and disabling immersive mode.
     */
    public boolean immersive;
    public JsContext jsContext;
    public JSWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenerRef = new WeakReference<>(this);
        // A missing extra or an unknown key leaves jsContext null, and every later use checks for
        // that.
        String contextKey = getIntent().getStringExtra("intent_context_key");
        if (contextKey != null) {
            jsContext = ContextRegistry.INSTANCE.getRegistry().get(contextKey);
        }
        if (jsContext != null) {
            jsContext.activityRef = new WeakReference<>(this);
        }
        WebViewListeners.INSTANCE.getListeners().add(listenerRef);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown clears the session's event handlers, unregisters the listener and drops the
        // registry entry before destroying the view. The result callback is invoked last, after
        // the session is gone from the registry.
        if (jsContext != null && jsContext.handler != null) {
            jsContext.handler.eventListeners.clear();
        }
        if (listenerRef != null) {
            WebViewListeners.INSTANCE.getListeners().remove(listenerRef);
        }
        if (jsContext != null) {
            String key = jsContext.sessionId;
            Intrinsics.checkNotNullParameter(key, "key");
            ContextRegistry.INSTANCE.getRegistry().remove(key);
        }

        if (webView != null) {
            // The web view is detached from its parent before destroy() is called on it.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
        if (jsContext != null && jsContext.resultCallback != null) {
            jsContext.resultCallback.invoke(1002, "jsbridge activity onDestroy()");
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Reports 1004 only while the activity the context points to exists and is not finishing.
        if (jsContext != null && jsContext.activityRef != null) {
            Activity activity = jsContext.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (jsContext != null && jsContext.resultCallback != null) {
                    jsContext.resultCallback.invoke(1004, "page loaded finish");
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse
            errorResponse) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 results go only to the web view. Code 1002, the permission request code, is
        // ignored here, and any other code is just logged in debug mode.
        if (requestCode == 1001) {
            if (this.webView != null) {
                this.webView.handleActivityResult(resultCode, data);
            }
            return;
        }

        if (requestCode != 1002) {
            String message = Intrinsics.stringPlus("nothing todo,request_code = ", requestCode);
            JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
            if (bridgeConfig != null && bridgeConfig.isDebug()) {
                Log.i("JsBridge", message);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handled only for request 1002 on API 23 and up.
        if (requestCode == 1002 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = true;
            // granted stays true only if every result is PERMISSION_GRANTED. An empty array leaves
            // it true, which sends 0.
            for (int grantResult : grantResults) {
                if (granted && grantResult == PackageManager.PERMISSION_GRANTED)
                    granted = true;
                else
                    granted = false;
            }
            boolean hasPermissionShow = true;
            if (!granted) {
                // hasPermissionShow stays true only if every non-null permission, including
                // granted ones, still warrants a rationale. For example, two permissions where the
                // second is denied and has no rationale give false, so 2 is sent.
                for (String permission : permissions) {
                    if (permission != null) {
                        if (hasPermissionShow && shouldShowRequestPermissionRationale(permission)) {
                            hasPermissionShow = true;
                        } else {
                            hasPermissionShow = false;
                        }
                    }
                }
                sendPermissionResult(hasPermissionShow ? 1 : 2);
                return;
            }
            sendPermissionResult(0);
        }
    }

    /**
     * Result codes are 0 for all granted, 1 for denied with a rationale to show, and 2 otherwise.
     * The "requestPermission" handler is cast to RequestPermissionEvent, so a handler of another
     * type under that name would throw ClassCastException. The reply uses the pending callback id
     * kept by that class.
     */
    public final void sendPermissionResult(int result) {
        if (jsContext != null) {
            JsCallManager handler = jsContext.handler;
            if (handler != null) {
                EventHandler eventHandler = handler.eventListeners.get("requestPermission");
                if (eventHandler != null) {
                    ((RequestPermissionEvent) eventHandler).callbackToJs(
                            "requestPermissionResponse",
                            new RequestPermissionEvent.CallbackData(result),
                            RequestPermissionEvent.Companion.getPendingCallbackId()
                    );
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String message = Intrinsics.stringPlus("current device sdk version = ", Build.VERSION.SDK_INT);
        JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
        if (bridgeConfig != null && bridgeConfig.isDebug()) {
            Log.i("JsBridge", message);
        }
        // Runs on each gain and loss of focus, so the immersive state is applied again every time
        // focus changes.
        if (this.immersive) {
            enableImmersiveMode();
        } else {
            disableImmersiveMode();
        }
    }

    public final void enableImmersiveMode() {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.core.view.WindowInsetsControllerCompat windowInsetsControllerCompat = new androidx.core.view.WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsControllerCompat.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        windowInsetsControllerCompat.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The action bar is hidden only on API 30 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
        }
    }

    public final void disableImmersiveMode() {
        Window window = getWindow();
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, true);
        // The controller can be null, for example before the decor view is attached; the bars are
        // then not explicitly shown, though the window still fits system windows again.
        androidx.core.view.WindowInsetsControllerCompat windowInsetsControllerCompat = androidx.core.view.ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsControllerCompat != null) {
            windowInsetsControllerCompat.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        }
    }
}
