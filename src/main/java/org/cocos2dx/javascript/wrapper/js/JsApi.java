package org.cocos2dx.javascript.wrapper.js;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Answers the game's scripts: each event goes to the engine's script side as a call of
 * JsApi.onNativeEvent(name, json).
 */
public final class JsApi {
    private JsApi() {
    }

    public static void callBackEvent(String eventName, JSONObject data) {
        String json = data == null ? "{}" : data.toString();
        Cocos2dxJavascriptJavaBridge.evalString("JsApi.onNativeEvent(" + JSONObject.quote(eventName) + ", " + json + ");");
    }
}
