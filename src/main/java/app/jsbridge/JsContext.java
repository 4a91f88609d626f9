/*
 * Holds per-session bridge state: the required JsConfig, a random UUID session id assigned at
 * construction, and weak references to the activity and WebView container, plus a result callback
 * and call handler that the constructor leaves null.
 */
package app.jsbridge;

import android.app.Activity;

import com.lorvetor.jsbridge.model.JsConfig;

import java.lang.ref.WeakReference;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class JsContext {

    /**
     * Weak, so a JsContext does not keep the activity alive; readers must check both the reference
     * and its target for null.
     */
    public WeakReference<Activity> activityRef;
    public WeakReference<WebViewContainer> webViewRef;
    public Function2<? super Integer, ? super String, Unit> resultCallback;

    public JsCallManager handler;
    public String sessionId;
    public JsConfig jsConfig;

    public JsContext(JsConfig config) {
        Intrinsics.checkNotNullParameter(config, "jsConfig");
        jsConfig = config;
        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid,
            "randomUUID().toString()");
        sessionId = uuid;
    }
}
