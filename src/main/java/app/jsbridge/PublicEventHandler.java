/*
 * Handles the bridge's public event by passing the JSON parameters unchanged to the session's
 * result callback with code 1003, but only while the session's activity exists and is not
 * finishing.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.util.Log;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;

import kotlin.jvm.functions.Function2;

public final class PublicEventHandler extends JsBridgeCallback<String> {

    public PublicEventHandler(JsContext jsContext) {
        super(jsContext);
        Intrinsics.checkNotNullParameter(jsContext, "jsContext");
    }

    @Override
    public void dispatch(String funcName, String jsonParams, int callbackId) {
        Intrinsics.checkNotNullParameter(funcName, "name");
        Intrinsics.checkNotNullParameter(jsonParams, "data");
        JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
        if (bridgeConfig != null && bridgeConfig.isDebug()) {
            Log.d("JsBridge", "publicEvent execute");
        }

        // activityRef is a weak reference, so the activity may already be gone; in that case the
        // event is dropped without a callback.
        if (jsContext.activityRef != null) {
            Activity activity = jsContext.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Function2<? super Integer, ? super String, kotlin.Unit> function2 = jsContext.resultCallback;
                if(function2!=null){
                    function2.invoke(1003, jsonParams);
                }
            }
        }
    }
}
