/*
 * Receives Firebase Cloud Messaging service callbacks and logs them. Most overrides call the
 * FirebaseMessagingService base method first and then write a log line. getStartCommandIntent logs
 * first and returns the base result unchanged, and onNewToken only logs. onMessageReceived dumps
 * the message fields only when AppConfig reports debug mode.
 */
package com.cocos.game.fcm;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.cocos.game.AppConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.Logger;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @SuppressLint("LongLogTag")
    public AppFirebaseMessagingService() {
        super();
        Logger.log("AppFirebaseMessagingService", "AppFirebaseMessagingService() called");
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Intent getStartCommandIntent(Intent originalIntent) {
        // The intent is only logged; the base class still decides what intent is returned.
        Logger.log("AppFirebaseMessagingService", "getStartCommandIntent() called with: originalIntent = [" + originalIntent + "]");
        return super.getStartCommandIntent(originalIntent);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Reads message_id from the extras after the base class has handled the intent, so it
        // expects the intent to carry an extras Bundle.
        Logger.log("AppFirebaseMessagingService", "handleIntent() called with: intent = [" + intent.getExtras().get("message_id") + "]");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Logger.log("FCM onDeletedMessages");
    }

    @Override
    public void onNewToken(String s) {
        // The refreshed token is only written to the log here; FCMWrapper.getToken is the shown
        // path that reports a token to JavaScript.
        Logger.log("FCM Refreshed token: %s", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The long field dump is built only in debug mode, so release runs skip the string
        // concatenation.
        if (AppConfig.isDebug()) {
            Logger.log("FCM onMessageReceived\ngetMessageId: " + remoteMessage.getMessageId() + "\ngetMessageType: " + remoteMessage.getMessageType()
                    + "\ngetCollapseKey: " + remoteMessage.getCollapseKey() + "\ngetData: " + remoteMessage.getData()
                    + "\ngetFrom: " + remoteMessage.getFrom()
                    + "\ngetOriginalPriority: " + remoteMessage.getOriginalPriority() + "\ngetPriority: " + remoteMessage.getPriority()
                    + "\ngetSenderId: " + remoteMessage.getSenderId() + "\ngetSentTime: " + remoteMessage.getSentTime() + "\ngetTo: " + remoteMessage.getTo()
                    + "\ngetTtl: " + remoteMessage.getTtl());
        }
        remoteMessage.getNotification();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Logger.log("AppFirebaseMessagingService", "onMessageSent() called with: msgId = [" + msgId + "]");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Logger.log("AppFirebaseMessagingService", "onSendError() called with: msgId = [" + msgId + "], exception = [" + exception + "]");
    }
}
