/*
 * Connects FCM registration tokens to the game's JavaScript layer. getToken asks FirebaseMessaging
 * for the token asynchronously. When the task completes, it reports a JSON object through
 * JsApi.callBackEvent under CloudMessagingWrapper.GetToken: code 1 with the token as msg, or code
 * 0 with an error text. registerToken first calls TokenRegistrar with the current BaseActivity
 * instance, then fetches the token only to log it. sendAction pushes an action name and message id
 * to JavaScript under CloudMessagingWrapper.SendEvent.
 */
package com.cocos.game.fcm;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import logging.Logger;

import push.TokenRegistrar;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;

public class FCMWrapper  {

    @Keep
    public static void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        Json.ObjectBuilder bl;
                        // Both branches only build the payload and fall through to the single
                        // callback below, so each call yields exactly one GetToken event.
                        // JavaScript must check code before treating msg as a token, for example
                        // code 0 means msg holds the failure text.
                        if (!task.isSuccessful()) {
                            Logger.logError(task.getException(), "Fetching FCM registration token failed");
                            Log.e("FCMWrapper1", "Fetching FCM registration token failed");
                            bl = Json.newObject().put("code", 0).put("msg", "Fetching FCM registration token failed");

                        } else {
                            // Get new FCM registration token
                            String token = task.getResult();

                            Logger.log("Fetching FCM registration token success. Token: %s", token);
                            Log.e("FCMWrapper1", "Fetching FCM registration token success. Token:" + token);

                            bl = Json.newObject().put("code", 1).put("msg", token);
                        }

                        JsApi.callBackEvent("CloudMessagingWrapper.GetToken", bl.build());
                    }
                });
    }


    @Keep
    public static void registerToken() {
        // TokenRegistrar runs synchronously before the token request starts, and
        // BaseActivity.Instance is read at call time.
        TokenRegistrar.register(BaseActivity.Instance);

        final String from = "FCMWrapper";
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // Unlike getToken, neither outcome is sent back to JavaScript here; the
                        // result only reaches the logs.
                        if (!task.isSuccessful()) {
                            Logger.logError(task.getException(), "Fetching FCM registration token failed");
                            Log.e(from, "Fetching FCM registration token failed");
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.e(from, "Fetching FCM registration token success. Token:" + token);

                        Logger.log("Fetching FCM registration token success. Token: %s", token);
                    }
                });

    }

    @Keep
    public static void sendAction(String action, String messageId) {
        // The payload is built from the two arguments under the keys action and message_id.
        JsApi.callBackEvent("CloudMessagingWrapper.SendEvent",
                Json.newObject()
                .put("action", action)
                .put("message_id", messageId)
                .build());
    }
}
