package app.jsbridge;

import app.support.j_2;

import android.app.Activity;
import android.util.Log;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;

import z8.p_2;

public final class PublicEventHandler extends JsBridgeCallback<String> {

    public PublicEventHandler(JsContext jsContext) {
        super(jsContext);
        j_2.e(jsContext, "jsContext");
    }

    @Override
    public void dispatch(String funcName, String jsonParams, int callbackId) {
        j_2.e(funcName, "name");
        j_2.e(jsonParams, "data");
        j_2.e("JsBridge", "tag");
        j_2.e("publicEvent execute", "message");
        JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
        if (bridgeConfig != null && bridgeConfig.isDebug()) {
            Log.d("JsBridge", "publicEvent execute");
        }

        if (jsContext.activityRef != null) {
            Activity activity = jsContext.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                p_2 function2 = jsContext.resultCallback;
                if(function2!=null){
                    function2.F(1003, jsonParams);
                }
            }
        }
    }
}
