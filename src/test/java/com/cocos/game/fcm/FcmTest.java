/*
 * Runs the FCM wrapper and the messaging service under Robolectric, with a BaseActivity launched
 * fresh before each test. Token requests go through token(), which starts the request, drains the
 * main looper and reads the last event the engine got on the GetToken channel. The tests cover
 * these cases: a kept token returned even offline, failure with neither a token nor a network, the
 * notification permission request, and action forwarding. They also check that the service logs
 * each kind of incoming intent.
 */
package com.cocos.game.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.lib.EngineEvents;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {
    private BaseActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * The looper is idled before reading, because the wrapper's answer is delivered through work
     * posted to the main thread.
     */
    private static JSONObject token() {
        FCMWrapper.getToken();
        shadowOf(Looper.getMainLooper()).idle();
        return EngineEvents.last("CloudMessagingWrapper.GetToken");
    }

    @Test
    public void getTokenGivesThisInstallsKeptToken() throws Exception {
        JSONObject first = token();
        assertEquals(1, first.getInt("code"));
        // Code 1 means success, and the token text ends with ":" and this install's package name.
        assertTrue(first.getString("msg").endsWith(":" + activity.getPackageName()));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once a token has been fetched, dropping the network still gives the same text, so the
        // token is kept rather than fetched again.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(first.getString("msg"), token().getString("msg"));
    }

    @Test
    public void withoutATokenAndWithoutANetworkGetTokenFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network before any token exists, the answer is code 0 with the fixed failure
        // message.
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONObject failed = token();
        assertEquals(0, failed.getInt("code"));
        assertEquals("Fetching FCM registration token failed", failed.getString("msg"));
    }

    @Test
    public void registerTokenAsksForTheNotificationPermissionAndSendActionForwards() throws Exception {
        FCMWrapper.registerToken();
        // registerToken asks for POST_NOTIFICATIONS as the first requested permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // sendAction passes its two arguments on as the action and message_id fields of a
        // SendEvent message.
        FCMWrapper.sendAction("open", "msg-3");
        JSONObject sent = EngineEvents.last("CloudMessagingWrapper.SendEvent");
        assertEquals("open", sent.getString("action"));
        assertEquals("msg-3", sent.getString("message_id"));
    }

    private static void deliver(Intent intent) {
        // Creating the service and starting one command with the intent lets
        // FirebaseMessagingService dispatch on the intent's action and message_type.
        Robolectric.buildService(AppFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Collects, in order, the message of every log line written under the tag "Logger".
     */
    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void theServiceHandlesEachKindOfIntent() {
        // The application is flagged debuggable before any intent is delivered, and the checks
        // below read the resulting log lines.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The extras are expected back in the log: google.priority "high" appears as getPriority:
        // 1, sent_time as getSentTime: 1700, and the extra "reward" appears in the data map.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("google.message_id", "m-1").putExtra("message_id", "m-1").putExtra("from", "sender-9")
                .putExtra("google.priority", "high").putExtra("google.sent_time", "1700").putExtra("reward", "gems");
        deliver(message);
        // The received-message summary is the second-to-last line logged for this delivery.
        String received = logged().get(logged().size() - 2);
        assertTrue(received, received.contains("getMessageId: m-1") && received.contains("getFrom: sender-9")
                && received.contains("getPriority: 1") && received.contains("getSentTime: 1700") && received.contains("reward=gems"));

        // Each later delivery picks a different callback: deleted_messages for onDeletedMessages,
        // ACTION_NEW_TOKEN for onNewToken, send_event for onMessageSent, and send_error for
        // onSendError, where the error text becomes an Exception.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message_type", "deleted_messages"));
        assertTrue(logged().contains("FCM onDeletedMessages"));
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-2"));
        assertTrue(logged().contains("FCM Refreshed token: tok-2"));
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message_type", "send_event").putExtra("google.message_id", "up-1"));
        assertTrue(logged().contains("AppFirebaseMessagingService onMessageSent() called with: msgId = [up-1]"));
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message_type", "send_error")
                .putExtra("google.message_id", "up-2").putExtra("error", "TooManyMessages"));
        assertTrue(logged().contains("AppFirebaseMessagingService onSendError() called with: msgId = [up-2], exception = [java.lang.Exception: TooManyMessages]"));
    }
}
