/*
 * Bridges the Rongyun IM SDK to a Cocos2d-x JavaScript layer. The script side calls the static
 * @Keep methods with a JSON string of parameters, and results come back through
 * JsApi.callBackEvent. Methods that take a callbackId parse their params, make one SDK call and
 * answer that id with an empty object on success or an object holding error_code on failure.
 * SDK-driven events (connection status, connect result, send stages, received and blocked
 * messages) go out under fixed RongyunImEvent names from listeners held in static final fields and
 * registered by init. Wherever a Message is reported it is turned into JSON by getMessageJson.
 * Voice recording goes through VoiceRecorder and playback through VoicePlayer on the UI thread,
 * with the uid of the message last asked to play kept in a static field so a finished download
 * knows whether to play.
 */
package com.valdanix.rongyun.im;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.valdanix.wrapper.PermissionWrapper;

import media.MessageStore;
import media.VoicePlayer;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.chatroom.base.RongChatRoomClient;
import io.rong.imlib.listener.OnReceiveMessageWrapperListener;
import io.rong.imlib.model.BlockedMessageInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReceivedProfile;
import io.rong.message.HQVoiceMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云IM封装接口
 */
@Keep
public class RongyunImWrapper {
    private static final String TAG = "RongyunImWrapper";
    /**
     * Query of the most recent getChatroomHistoryMessages call, shared across calls; the local
     * history fetch reads these fields at the moment it is issued.
     */
    static Conversation.ConversationType roomConversationType;
    static String roomTargetId;
    /**
     * -1 until the first chatroom query parses; after that it holds last_message_id, or 0 when
     * that key is absent, because optInt defaults to 0.
     */
    static int roomLastMessageId = -1;
    /**
     * Page size of 10 until a chatroom query parses, then the parsed count, which is 0 if the key
     * is missing.
     */
    static int roomCount = 10;
    /**
     * No method in this class writes this field; the server fallback in getChatroomHistoryMessages
     * passes it as the start time, with ascending order.
     */
    static int roomRecordTime = 0;

    /**
     * Read by the download callback in playVoice to check whether the downloaded message is still
     * the one last asked to play.
     */
    static String getVoiceMessageUid() {
        return voice_message_uid;
    }

    /**
     * Uid of the HQ voice message most recently chosen in playVoice, empty until then. It is set
     * before any download starts, so a later playVoice call overwrites it, and the earlier
     * download then stops playback instead of playing its own message.
     */
    private static String voice_message_uid = "";

    /**
     * Package-visible entry to getMessageJson, used by every callback here that reports a Message.
     */
    static JSONObject toMessageJson(Message message) {
        return getMessageJson(message);
    }

    /**
     * Cancels the shared recorder and then resets it, whereas endRecord only calls stop, so the
     * recorder's outcome handling goes through sSendMediaMessageCallBack in the stop case.
     */
    @Keep
    public static void cancelRecord() {
        Log.d(TAG, "cancelRecord");
        VoiceRecorder.Holder.INSTANCE.cancel();
        VoiceRecorder.Holder.INSTANCE.reset();
    }

    /**
     * Returns nothing; every outcome arrives later through sConnectCallback as a
     * RongyunImEvent.OnConnectCallBack event, and timeLimit is passed to the SDK unchanged.
     */
    @Keep
    public static void connect(String token, int timeLimit) {
        RongIMClient.connect(token, timeLimit, sConnectCallback);
    }

    /**
     * Deletes the messages of one conversation named by conversation_type and target_id. If params
     * fails to parse, both values stay null and are handed to the SDK as they are; the script side
     * learns the outcome only through callbackId.
     */
    @Keep
    public static void deleteMessages(String callbackId, String params) {
        Conversation.ConversationType conversationType = null;
        String targetId = null;
        try {
            JSONObject jsonObject = new JSONObject(params);
            // optInt yields 0 for a missing key, so an absent conversation_type is mapped by
            // whatever setValue returns for 0.
            conversationType = Conversation.ConversationType.setValue(jsonObject.optInt("conversation_type"));
            targetId = jsonObject.optString("target_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous callback can capture it.
        final String finalCallbackId = callbackId;
        RongIMClient.getInstance().deleteMessages(conversationType, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("error_code", e.getValue()).build());
            }
        });
    }

    /**
     * Deletes messages by local id. Parsing stops at the first bad element and keeps what came
     * before it: message_ids [3, "x", 7] throws on "x", so only id 3 is deleted.
     */
    @Keep
    public static void deleteMessagesByMessageIds(String callbackId, String params) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(params);
            JSONArray messageIds = jsonObject.getJSONArray("message_ids");
            for (int i = 0; i < messageIds.length(); i++) {
                arrayList.add(messageIds.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The SDK call takes a primitive int array, so the boxed list is unboxed here; an empty
        // list gives a zero-length array that is still sent.
        int[] messages = new int[arrayList.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = arrayList.get(i);
        }
        final String finalCallbackId = callbackId;
        RongIMClient.getInstance().deleteMessages(messages, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("error_code", e.getValue()).build());
            }
        });
    }

    @Keep
    public static void disconnect() {
        RongIMClient.getInstance().disconnect();
    }

    @Keep
    public static void endRecord() {
        Log.d(TAG, "endRecord");
        VoiceRecorder.Holder.INSTANCE.stop();
    }

    /**
     * Reads one page of chatroom history, first from local storage and, when that page is empty,
     * from the chatroom server; both paths answer callbackId with an object holding list or
     * error_code.
     */
    @Keep
    public static void getChatroomHistoryMessages(String callbackId, String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // The query is kept in static fields. If params fails to parse, the values from the
            // previous call, or the field defaults, are reused.
            roomConversationType = Conversation.ConversationType.setValue(jsonObject.optInt("conversation_type"));
            roomTargetId = jsonObject.optString("target_id");
            roomLastMessageId = jsonObject.optInt("last_message_id");
            roomCount = jsonObject.optInt("count");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String finalCallbackId = callbackId;
        // The server fallback reads this call's room and count, not the static fields that a
        // later call may have overwritten by then.
        final String finalTargetId = roomTargetId;
        final int finalCount = roomCount;
        // The local fetch reads the static fields right after they were set, so it sees this
        // call's values.
        RongIMClient.getInstance().getHistoryMessages(roomConversationType, roomTargetId, roomLastMessageId, roomCount, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                // A null list is treated like an empty one, so both fall back to the server.
                if (messages == null || messages.isEmpty()) {
                    // 本地没有记录时从聊天室服务端拉取
                    RongChatRoomClient.getInstance().getChatroomHistoryMessages(finalTargetId, roomRecordTime, finalCount, IRongCoreEnum.TimestampOrder.RC_TIMESTAMP_ASC, new IRongCoreCallback.IChatRoomHistoryMessageCallback() {
                        @Override
                        public void onSuccess(List<Message> messages, long l) {
                            Json.ArrayBuilder arrayBuilder = new Json.ArrayBuilder();
                            if (messages != null && messages.size() > 0) {
                                for (Message message : messages) {
                                    arrayBuilder.put(toMessageJson(message));
                                }
                            }
                            JsApi.callBackEvent(finalCallbackId, Json.newObject().put("list", arrayBuilder.build()).build());
                        }

                        @Override
                        public void onError(IRongCoreEnum.CoreErrorCode e) {
                            JsApi.callBackEvent(finalCallbackId, Json.newObject().put("error_code", e.getValue()).build());
                        }
                    });
                } else {
                    // Local results are reported in the order the SDK returned them.
                    Json.ArrayBuilder arrayBuilder = new Json.ArrayBuilder();
                    for (Message message : messages) {
                        arrayBuilder.put(toMessageJson(message));
                    }
                    JsApi.callBackEvent(finalCallbackId, Json.newObject().put("list", arrayBuilder.build()).build());
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("error_code", errorCode.getValue()).build());
            }
        });
    }

    /**
     * Pages through conversations of the given types from a timestamp. Keys are read with getLong,
     * getInt and getJSONArray, which throw when a key is missing, so parsing stops at the first
     * absent key and keeps what was read before it: with only timestamp and count given, the type
     * array stays empty.
     */
    @Keep
    public static void getConversationList(String callbackId, String params) {
        ArrayList<Conversation.ConversationType> conversationTypes = new ArrayList<>();
        // These defaults of 0 and 10 apply only when parsing throws before the matching key is
        // read.
        long timestamp = 0;
        int count = 10;
        try {
            JSONObject jsonObject = new JSONObject(params);
            timestamp = jsonObject.getLong("timestamp");
            count = jsonObject.getInt("count");
            JSONArray typeArray = jsonObject.getJSONArray("conversation_types");
            for (int i = 0; i < typeArray.length(); i++) {
                conversationTypes.add(Conversation.ConversationType.setValue(typeArray.getInt(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String finalCallbackId = callbackId;
        RongIMClient.getInstance().getConversationListByPage(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                Json.ArrayBuilder arrayBuilder = new Json.ArrayBuilder();
                if (conversations != null && conversations.size() > 0) {
                    for (Conversation conversation : conversations) {
                        // Each conversation is reduced to target id, numeric type and sender user
                        // id; no message content is included.
                        Json.ObjectBuilder objectBuilder = new Json.ObjectBuilder();
                        objectBuilder.put("target_id", conversation.getTargetId());
                        objectBuilder.put("conversation_type", conversation.getConversationType().getValue());
                        objectBuilder.put("sender_user_id", conversation.getSenderUserId());
                        arrayBuilder.put(objectBuilder.build());
                    }
                }
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("list", arrayBuilder.build()).build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("error_code", errorCode.getValue()).build());
            }
        }, timestamp, count, conversationTypes.toArray(new Conversation.ConversationType[conversationTypes.size()]));
    }

    /**
     * Reads one page of local history for a conversation and reports it as a list, after saving
     * the page to MessageStore, where playVoice looks messages up by uid.
     */
    @Keep
    public static void getHistoryMessages(String callbackId, String params) {
        Conversation.ConversationType conversationType = null;
        String targetId = null;
        // These defaults hold only if parsing fails; once it succeeds, optInt turns a missing
        // last_message_id or count into 0, not -1 or 10.
        int lastMessageId = -1;
        int count = 10;
        try {
            JSONObject jsonObject = new JSONObject(params);
            conversationType = Conversation.ConversationType.setValue(jsonObject.optInt("conversation_type"));
            targetId = jsonObject.optString("target_id");
            lastMessageId = jsonObject.optInt("last_message_id");
            count = jsonObject.optInt("count");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String finalCallbackId = callbackId;
        RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, lastMessageId, count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                // Saved before the response is built; the list is passed on even when it is null
                // or empty.
                MessageStore.getInstance().saveMessages(messages);
                Json.ArrayBuilder arrayBuilder = new Json.ArrayBuilder();
                if (messages != null && messages.size() > 0) {
                    for (Message message : messages) {
                        arrayBuilder.put(toMessageJson(message));
                    }
                }
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("list", arrayBuilder.build()).build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                JsApi.callBackEvent(finalCallbackId, Json.newObject().put("error_code", errorCode.getValue()).build());
            }
        });
    }

    /**
     * Flattens a Message into the JSON shape every event uses: common fields first, then
     * type-specific fields chosen by instanceof checks on the content. Content of any other type
     * gets no message_type key. For example, a text message whose extra is {"a":1} yields
     * message_type text, message_text and extra as a nested object.
     */
    private static JSONObject getMessageJson(Message message) {
        Json.ObjectBuilder messageObjectBuilder = new Json.ObjectBuilder();
        messageObjectBuilder.put("target_id", message.getTargetId());
        messageObjectBuilder.put("conversation_type", message.getConversationType().getValue());
        messageObjectBuilder.put("message_id", message.getMessageId());
        // message_uid is left out rather than sent as null when getUId returns null.
        if (message.getUId() != null) {
            messageObjectBuilder.put("message_uid", message.getUId());
        }
        messageObjectBuilder.put("message_sender_user_id", message.getSenderUserId());
        messageObjectBuilder.put("message_send_time", message.getSentTime());
        messageObjectBuilder.put("message_received_time", message.getReceivedTime());
        messageObjectBuilder.put("message_direction", message.getMessageDirection().getValue());
        // The read flag comes from the received status; playVoice sets it when a voice message is
        // played.
        messageObjectBuilder.put("message_is_read", message.getReceivedStatus().isRead());
        if (message.getContent() instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message.getContent();
            messageObjectBuilder.put("message_type", "text");
            messageObjectBuilder.put("message_text", textMessage.getContent());
            // extra must be a JSON object string; if it isn't, the parse error is logged, the key
            // is left out and the rest of the message is still returned.
            if (!TextUtils.isEmpty(textMessage.getExtra())) {
                try {
                    messageObjectBuilder.put("extra", new JSONObject(textMessage.getExtra()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (message.getContent() instanceof HQVoiceMessage) {
            HQVoiceMessage voiceMessage = (HQVoiceMessage) message.getContent();
            messageObjectBuilder.put("message_type", "voice");
            messageObjectBuilder.put("message_duration", voiceMessage.getDuration());
            // Null paths become empty strings, so the script side always gets both URL keys for an
            // HQ voice message.
            messageObjectBuilder.put("message_local_url", voiceMessage.getLocalPath() == null ? "" : voiceMessage.getLocalPath());
            messageObjectBuilder.put("message_remote_url", voiceMessage.getMediaUrl() == null ? "" : voiceMessage.getMediaUrl());
            if (!TextUtils.isEmpty(voiceMessage.getExtra())) {
                try {
                    messageObjectBuilder.put("extra", new JSONObject(voiceMessage.getExtra()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (message.getContent() instanceof VoiceMessage) {
            VoiceMessage voiceMessage = (VoiceMessage) message.getContent();
            messageObjectBuilder.put("message_type", "voice");
            messageObjectBuilder.put("message_duration", voiceMessage.getDuration());
            // A plain voice message carries only a local Uri; the remote URL key is sent empty so
            // both voice kinds share one shape.
            messageObjectBuilder.put("message_local_url", voiceMessage.getUri() == null ? "" : voiceMessage.getUri().toString());
            messageObjectBuilder.put("message_remote_url", "");
            if (!TextUtils.isEmpty(voiceMessage.getExtra())) {
                try {
                    messageObjectBuilder.put("extra", new JSONObject(voiceMessage.getExtra()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return messageObjectBuilder.build();
    }

    /**
     * Sets server addresses only when naviUrl is non-empty, then registers the connection
     * listener, initialises the SDK, sets the block listener through the SDK instance and adds the
     * receive listener. It also initialises MessageStore with the same context, which history
     * paging, playback and the media send callback use.
     */
    @Keep
    public static void init(Context context, String appKey, String naviUrl, String fileUrl, boolean debug) {
        if (!TextUtils.isEmpty(naviUrl)) {
            RongIMClient.setServerInfo(naviUrl, fileUrl);
        }
        RongCoreClient.addConnectionStatusListener(sConnectionStatusListener);
        RongIMClient.init(context, appKey, debug);
        RongIMClient.getInstance().setMessageBlockListener(sMessageBlockListener);
        MessageStore.getInstance().init(context);
        RongIMClient.addOnReceiveMessageListener(sOnReceiveMessageListener);
    }

    @Keep
    public static void joinChatRoom(final String callbackId, String params) {
        // This int holds def_message_count and is passed as the SDK's message-count argument on
        // join; 10 survives only if parsing fails, since a missing key gives 0 via optInt.
        int chatroomId = 10;
        String chatroom_id = null;
        try {
            JSONObject jsonObject = new JSONObject(params);
            chatroom_id = jsonObject.optString("chatroom_id");
            chatroomId = jsonObject.optInt("def_message_count");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RongIMClient.getInstance().joinChatRoom(chatroom_id, chatroomId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                JsApi.callBackEvent(callbackId, Json.newObject().build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                JsApi.callBackEvent(callbackId, Json.newObject().put("error_code", e.getValue()).build());
            }
        });
    }

    /**
     * Like disconnect, this reports nothing back; connection changes reach the script only as
     * OnConnectStatusChanged events.
     */
    @Keep
    public static void logout() {
        RongIMClient.getInstance().logout();
    }

    /**
     * Plays the HQ voice message with the given uid. Any current playback is stopped first, the
     * message is looked up in MessageStore, marked read, then played from its local file or
     * downloaded and played. A missing message_uid, an unknown uid or non-HQ content end the call
     * quietly after the stop; malformed params throw JSONException to the caller.
     */
    @Keep
    public static void playVoice(String params) throws JSONException {
        Log.d(TAG, "playVoice: " + VoicePlayer.getInstance().isPlaying());
        // Player calls go through the UI thread, so this stop is queued ahead of any play posted
        // further down in this call.
        BaseActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VoicePlayer.getInstance().isPlaying()) {
                    VoicePlayer.getInstance().stop();
                }
            }
        });
        Log.d(TAG, "playVoice: " + params);
        JSONObject jsonParam = new JSONObject(params);
        if (!jsonParam.has("message_uid")) {
            return;
        }
        String messageUid = jsonParam.getString("message_uid");
        final Message message = MessageStore.getInstance().getMessageByUid(messageUid);
        if (message == null) {
            return;
        }

        // set message read
        if (message.getReceivedStatus().isRead() == false) {
            // Marked read locally first, so the flag is already set even if persisting it fails;
            // the SDK result is only logged.
            message.getReceivedStatus().setRead();
            RongIMClient.getInstance().setMessageReceivedStatus(message.getMessageId(), message.getReceivedStatus(), new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Log.d(TAG, "onSuccess() called with: aBoolean = [" + aBoolean + "]");
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    Log.d(TAG, "onError() called with: e = [" + e + "]");
                }
            });
        }


        // Only an HQ voice message is played; any other content is ignored.
        HQVoiceMessage voiceMessage = message.getContent() instanceof HQVoiceMessage ? (HQVoiceMessage) message.getContent() : null;

        if (voiceMessage == null) {
            return;
        }

        // Recorded before the play path is chosen, so a download that finishes later can compare
        // against it.
        voice_message_uid = message.getUId();

        // String.valueOf turns a null path into the text "null", which is why the check below
        // tests for that string as well as for emptiness.
        final String localPath = String.valueOf(voiceMessage.getLocalPath());
        final String mediaUrl = String.valueOf(voiceMessage.getMediaUrl());

        if (!TextUtils.isEmpty(localPath) && !localPath.equals("null")) {
            BaseActivity.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run:  playVoice localPath:" + localPath);
                    VoicePlayer.getInstance().play(Cocos2dxActivity.getContext(), Uri.parse(localPath), null);
                }
            });
        } else if (!TextUtils.isEmpty(mediaUrl)) {
            // No local file, so the media is downloaded first; only onDownloaded acts, and the
            // sending, progress and sent callbacks are empty.
            MessageStore.getInstance().downloadMedia(message, new MessageStore.MediaCallback() {
                @Override
                public void onSending(Message message) {
                }

                @Override
                public void onProgress(Message message, int i) {

                }

                @Override
                public void onSent(Message message) {

                }

                @Override
                public void onDownloaded(final Message message) {

                    // 只播放当前选中的语音，否则停止播放
                    if (getVoiceMessageUid().equals(message.getUId())) {
                        BaseActivity.Instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "run: playVoice url:" + mediaUrl + " localPath:" + ((HQVoiceMessage) message.getContent()).getLocalPath());
                                // The local path is read from the message handed to this callback
                                // rather than from voiceMessage captured above.
                                VoicePlayer.getInstance().play(Cocos2dxActivity.getContext(), Uri.parse(String.valueOf(((HQVoiceMessage) message.getContent()).getLocalPath())), null);
                            }
                        });
                    } else {
                        BaseActivity.Instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (VoicePlayer.getInstance().isPlaying()) {
                                    VoicePlayer.getInstance().stop();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Leaves the room named by chatroom_id; a parse failure passes a null id to the SDK, and the
     * outcome reaches callbackId as an empty object or an object with error_code.
     */
    @Keep
    public static void quitChatRoom(final String callbackId, String params) {
        String chatroomId = null;
        try {
            JSONObject jsonObject = new JSONObject(params);
            chatroomId = jsonObject.optString("chatroom_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RongIMClient.getInstance().quitChatRoom(chatroomId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                JsApi.callBackEvent(callbackId, Json.newObject().build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                JsApi.callBackEvent(callbackId, Json.newObject().put("error_code", e.getValue()).build());
            }
        });
    }

    /**
     * Same parse-and-callback pattern as deleteMessages, but asks the SDK to remove the
     * conversation itself.
     */
    @Keep
    public static void removeConversation(final String callbackId, String params) {
        Conversation.ConversationType conversationType = null;
        String targetId = null;
        try {
            JSONObject jsonObject = new JSONObject(params);
            conversationType = Conversation.ConversationType.setValue(jsonObject.optInt("conversation_type"));
            targetId = jsonObject.optString("target_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RongIMClient.getInstance().removeConversation(conversationType, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                JsApi.callBackEvent(callbackId, Json.newObject().build());
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                JsApi.callBackEvent(callbackId, Json.newObject().put("error_code", errorCode.getValue()).build());
            }
        });
    }

    /**
     * Sends a text message with optional extra. There is no callbackId, so stages and outcome
     * reach the script only through sSendMessageCallBack events. A missing text becomes an empty
     * string via optString, and extra must be a JSON object; it is re-serialised and attached only
     * when non-empty.
     */
    @Keep
    public static void sendMessage(String params) {
        Conversation.ConversationType conversationType = null;
        String targetId = null;
        String text = null;
        String extra = null;
        try {
            JSONObject jsonObject = new JSONObject(params);
            conversationType = Conversation.ConversationType.setValue(jsonObject.optInt("conversation_type"));
            targetId = jsonObject.optString("target_id");
            text = jsonObject.optString("text");
            JSONObject extraJSONObject = jsonObject.optJSONObject("extra");
            if (extraJSONObject != null) {
                extra = extraJSONObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MessageContent messageContent = TextMessage.obtain(text);
        if (!TextUtils.isEmpty(extra)) {
            messageContent.setExtra(extra);
        }

        Message message = Message.obtain(targetId, conversationType, messageContent);
        // The two nulls fill the push content and push data arguments of the SDK send call.
        RongIMClient.getInstance().sendMessage(message, null, null, sSendMessageCallBack);
    }

    /**
     * Starts recording a voice message for the given conversation, with results reported through
     * sSendMediaMessageCallBack. Unlike sendMessage, parse errors are not caught and propagate as
     * JSONException. Without RECORD_AUDIO permission nothing is recorded and only a log line is
     * written; no permission request is made here.
     */
    @Keep
    public static void startRecord(String params) throws JSONException {
        Log.d(TAG, "startRecord");
        Conversation.ConversationType conversationType = null;
        String targetId = null;
        String text = null;
        String extra = null;

        JSONObject jsonObject = new JSONObject(params);
        conversationType = Conversation.ConversationType.setValue(jsonObject.optInt("conversation_type"));
        targetId = jsonObject.optString("target_id");
        text = jsonObject.optString("text");
        JSONObject extraJSONObject = jsonObject.optJSONObject("extra");
        if (extraJSONObject != null) {
            extra = extraJSONObject.toString();
        }

        if (PermissionWrapper.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            VoiceRecorder.getInstance().start(BaseActivity.Instance, conversationType, targetId, sSendMediaMessageCallBack);
        } else {
            Log.d(TAG, "startRecord() returned: " + PermissionWrapper.isPermissionGranted(Manifest.permission.RECORD_AUDIO));
        }
    }

    /**
     * Forwards every non-null status change as RongyunImEvent.OnConnectStatusChanged with its
     * numeric value and message.
     */
    private static final IRongCoreListener.ConnectionStatusListener sConnectionStatusListener = new IRongCoreListener.ConnectionStatusListener() {
        @Override
        public void onChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus connectionStatus) {
            if (connectionStatus == null) {
                return;
            }
            Json.ObjectBuilder connectionStatusBuilder = new Json.ObjectBuilder();
            connectionStatusBuilder.put("value", connectionStatus.getValue());
            connectionStatusBuilder.put("message", connectionStatus.getMessage());
            JsApi.callBackEvent("RongyunImEvent.OnConnectStatusChanged", connectionStatusBuilder.build());
        }
    };
    /**
     * All three outcomes share the OnConnectCallBack event and are told apart by code: 0 for
     * database opened with open_status, 1 for connected with user_id, 2 for failure with
     * error_code.
     */
    private static final RongIMClient.ConnectCallback sConnectCallback = new RongIMClient.ConnectCallback() {
        @Override
        public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
            if (databaseOpenStatus == null) {
                return;
            }
            Json.ObjectBuilder connectCallbackBuilder = new Json.ObjectBuilder();
            connectCallbackBuilder.put("code", 0);
            connectCallbackBuilder.put("open_status", databaseOpenStatus.getValue());
            JsApi.callBackEvent("RongyunImEvent.OnConnectCallBack", connectCallbackBuilder.build());
        }

        @Override
        public void onError(RongIMClient.ConnectionErrorCode connectionErrorCode) {
            if (connectionErrorCode == null) {
                return;
            }
            Json.ObjectBuilder connectCallbackBuilder = new Json.ObjectBuilder();
            connectCallbackBuilder.put("code", 2);
            connectCallbackBuilder.put("error_code", connectionErrorCode.getValue());
            JsApi.callBackEvent("RongyunImEvent.OnConnectCallBack", connectCallbackBuilder.build());
        }

        @Override
        public void onSuccess(String s) {
            // An empty user id is dropped, so no code 1 event is sent for it.
            if (TextUtils.isEmpty(s)) {
                return;
            }
            Json.ObjectBuilder connectCallbackBuilder = new Json.ObjectBuilder();
            connectCallbackBuilder.put("code", 1);
            connectCallbackBuilder.put("user_id", s);
            JsApi.callBackEvent("RongyunImEvent.OnConnectCallBack", connectCallbackBuilder.build());
        }
    };
    /**
     * Used by sendMessage for text. Each stage maps to its own event carrying the message JSON,
     * and failures add error_code.
     */
    private static final IRongCallback.ISendMessageCallback sSendMessageCallBack = new IRongCallback.ISendMessageCallback() {
        @Override
        public void onAttached(Message message) {
            if (message == null) {
                return;
            }
            JsApi.callBackEvent("RongyunImEvent.OnSendMessageAttached", new Json.ObjectBuilder()
                    .put("message", toMessageJson(message))
                    .build());
        }

        @Override
        public void onSuccess(Message message) {
            if (message == null) {
                return;
            }
            JsApi.callBackEvent("RongyunImEvent.OnSendMessageSuccess", new Json.ObjectBuilder()
                    .put("message", toMessageJson(message))
                    .build());
        }

        @Override
        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            if (message == null) {
                return;
            }
            JsApi.callBackEvent("RongyunImEvent.OnSendMessageFailed", new Json.ObjectBuilder()
                    .put("message", toMessageJson(message))
                    .put("error_code", errorCode.getValue())
                    .build());
        }
    };
    /**
     * Passed to VoiceRecorder for recorded voice; it emits the same events as
     * sSendMessageCallBack, except that a successful send is also saved to MessageStore.
     */
    private static final IRongCallback.ISendMessageCallback sSendMediaMessageCallBack = new IRongCallback.ISendMessageCallback() {
        @Override
        public void onAttached(Message message) {
            if (message == null) {
                return;
            }
            JsApi.callBackEvent("RongyunImEvent.OnSendMessageAttached", new Json.ObjectBuilder()
                    .put("message", toMessageJson(message))
                    .build());
        }

        @Override
        public void onSuccess(Message message) {
            if (message == null) {
                return;
            }

            // 保存已发送的语音消息
            MessageStore.getInstance().saveMessage(message);

            // The message is converted twice, once for this log line and once for the event.
            Log.d(TAG, "onSuccess: " + toMessageJson(message));
            JsApi.callBackEvent("RongyunImEvent.OnSendMessageSuccess", new Json.ObjectBuilder()
                    .put("message", toMessageJson(message))
                    .build());
        }

        @Override
        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            if (message == null) {
                return;
            }
            JsApi.callBackEvent("RongyunImEvent.OnSendMessageFailed", new Json.ObjectBuilder()
                    .put("message", toMessageJson(message))
                    .put("error_code", errorCode.getValue())
                    .build());
        }
    };
    /**
     * Pushes each received message as OnReceivedMessage. has_package, left and is_offline are
     * added under profile only when the SDK supplies a profile. Received messages are not saved to
     * MessageStore here.
     */
    private static final OnReceiveMessageWrapperListener sOnReceiveMessageListener = new OnReceiveMessageWrapperListener() {
        @Override
        public void onReceivedMessage(Message message, ReceivedProfile profile) {
            if (message == null) {
                return;
            }

            Json.ObjectBuilder eventBuilder = new Json.ObjectBuilder();
            eventBuilder.put("message", toMessageJson(message));

            if (profile != null) {
                Json.ObjectBuilder receivedProfileJsonObjectBuilder = new Json.ObjectBuilder();
                receivedProfileJsonObjectBuilder.put("has_package", profile.hasPackage());
                receivedProfileJsonObjectBuilder.put("left", profile.getLeft());
                receivedProfileJsonObjectBuilder.put("is_offline", profile.isOffline());
                eventBuilder.put("profile", receivedProfileJsonObjectBuilder.build());
            }
            JsApi.callBackEvent("RongyunImEvent.OnReceivedMessage", eventBuilder.build());
        }
    };
    /**
     * Reports a blocked message with its target, conversation type, blocked uid and the block
     * type's value as block_reason.
     */
    private static final IRongCoreListener.MessageBlockListener sMessageBlockListener = new IRongCoreListener.MessageBlockListener() {
        @Override
        public void onMessageBlock(BlockedMessageInfo blockedMessageInfo) {
            if (blockedMessageInfo == null) {
                return;
            }
            JsApi.callBackEvent("RongyunImEvent.OnMessageBlocked", Json.newObject()
                    .put("target_id", blockedMessageInfo.getTargetId())
                    .put("conversation_type", blockedMessageInfo.getConversationType().getValue())
                    .put("block_msg_uid", blockedMessageInfo.getBlockMsgUId())
                    .put("block_reason", blockedMessageInfo.getType().value)
                    .build());
        }
    };
}
