// Part of the chat SDK's in-process replacement (the chat SDK is not here): the client, with its
// local store of messages and conversations, talking to ImServer. Callbacks are called before the
// call returns.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;

import io.rong.imlib.listener.OnReceiveMessageWrapperListener;
import io.rong.imlib.model.BlockedMessageInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReceivedProfile;
import io.rong.message.HQVoiceMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final List<OnReceiveMessageWrapperListener> receiveListeners = new ArrayList<>();
    private static String naviUrl;
    private static String fileUrl;

    private Context context;
    private String appKey;
    private String userId;
    private String storeOwner;
    private IRongCoreListener.MessageBlockListener blockListener;
    private final List<Message> store = new ArrayList<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private int nextMessageId = 1;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * The navigation and file server addresses are only stored and nothing in this stub reads
     * them, whereas the SDK connects through those servers.
     */
    public static void setServerInfo(String navi, String file) {
        naviUrl = navi;
        fileUrl = file;
    }

    /**
     * The boolean argument is ignored here, unlike the SDK's init, which uses it to switch push on
     * or off.
     */
    public static void init(Context context, String appKey, boolean debug) {
        INSTANCE.context = context.getApplicationContext();
        INSTANCE.appKey = appKey;
    }

    public static synchronized void addOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        if (!receiveListeners.contains(listener)) {
            receiveListeners.add(listener);
        }
    }

    /**
     * timeLimit is ignored in this stub, so a connect never times out; the SDK fails the connect
     * with a timeout error once that limit passes.
     */
    public static void connect(String token, int timeLimit, ConnectCallback callback) {
        RongIMClient client = INSTANCE;
        RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTING);
        if (client.context == null) {
            callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_ERROR);
            callback.onError(ConnectionErrorCode.RC_CONN_NOT_INIT);
            return;
        }
        String user = ImServer.userForToken(token);
        if (user == null) {
            RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
            return;
        }
        synchronized (client) {
            if (!user.equals(client.storeOwner)) {
                client.store.clear();
                client.conversations.clear();
                client.storeOwner = user;
            }
            client.userId = user;
        }
        callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
        ImServer.attach(client, user);
        RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.onSuccess(user);
    }

    public synchronized String currentUserId() {
        return userId;
    }

    public void setMessageBlockListener(IRongCoreListener.MessageBlockListener listener) {
        blockListener = listener;
    }

    public void disconnect() {
        if (leave()) {
            RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
        }
    }

    public void logout() {
        if (leave()) {
            RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
        }
    }

    private synchronized boolean leave() {
        if (userId == null) {
            return false;
        }
        ImServer.detach(this);
        userId = null;
        return true;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getValue() + "/" + targetId;
    }

    /** Keeps a message in the local store under a new local id. */
    private synchronized void keep(Message message) {
        message.setMessageId(nextMessageId++);
        store.add(message);
        conversations.computeIfAbsent(key(message.getConversationType(), message.getTargetId()),
                k -> new Conversation(message.getConversationType(), message.getTargetId()))
                .setLatest(message.getSenderUserId(), message.getSentTime());
    }

    private synchronized Message find(int messageId) {
        for (Message message : store) {
            if (message.getMessageId() == messageId) {
                return message;
            }
        }
        return null;
    }

    /** A message the server routes to the connected user. */
    void receive(Message fromServer) {
        Message message = Message.obtain(fromServer.getTargetId(), fromServer.getConversationType(), fromServer.getContent());
        message.setUId(fromServer.getUId());
        message.setSenderUserId(fromServer.getSenderUserId());
        message.setSentTime(fromServer.getSentTime());
        message.setReceivedTime(System.currentTimeMillis());
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        keep(message);
        List<OnReceiveMessageWrapperListener> current;
        synchronized (RongIMClient.class) {
            current = new ArrayList<>(receiveListeners);
        }
        for (OnReceiveMessageWrapperListener listener : current) {
            listener.onReceivedMessage(message, new ReceivedProfile(0, false, false));
        }
    }

    /**
     * pushContent and pushData are ignored here, while the SDK uses them for the push notification
     * shown to an offline recipient.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        String sender = currentUserId();
        message.setSenderUserId(sender);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentTime(System.currentTimeMillis());
        if (message.getConversationType() == null || message.getConversationType() == Conversation.ConversationType.NONE
                || message.getTargetId() == null || message.getTargetId().isEmpty()) {
            callback.onError(message, ErrorCode.PARAMETER_ERROR);
            return;
        }
        keep(message);
        callback.onAttached(message);
        if (sender == null) {
            callback.onError(message, ErrorCode.NOT_CONNECTED);
            return;
        }
        if (message.getConversationType() == Conversation.ConversationType.CHATROOM && !ImServer.isMember(message.getTargetId(), sender)) {
            callback.onError(message, ErrorCode.NOT_IN_CHATROOM);
            return;
        }
        BlockedMessageInfo blocked = ImServer.send(sender, message);
        if (blocked != null && blockListener != null) {
            blockListener.onMessageBlock(blocked);
        }
        callback.onSuccess(message);
    }

    /** Uploads the voice file of the message, then sends it. */
    public void sendMediaMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // Only HQVoiceMessage content works here and any other content throws ClassCastException,
        // whereas the SDK uploads any media message content and reports upload progress.
        HQVoiceMessage voice = (HQVoiceMessage) message.getContent();
        try {
            voice.setMediaUrl(ImServer.upload(Files.readAllBytes(new File(voice.getLocalPath().getPath()).toPath())));
        } catch (IOException | NullPointerException e) {
            callback.onError(message, ErrorCode.PARAMETER_ERROR);
            return;
        }
        sendMessage(message, pushContent, pushData, callback);
    }

    /** Downloads the voice file of the message into the app's cache and sets its local path. */
    public void downloadMediaMessage(Message message, IRongCallback.IDownloadMediaMessageCallback callback) {
        HQVoiceMessage voice = (HQVoiceMessage) message.getContent();
        byte[] data = ImServer.download(voice.getMediaUrl());
        if (data == null || context == null) {
            callback.onError(message, ErrorCode.MEDIA_NOT_FOUND);
            return;
        }
        File dir = new File(context.getCacheDir(), "rong_media");
        File file = new File(dir, message.getUId() + ".aac");
        try {
            dir.mkdirs();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            callback.onError(message, ErrorCode.MEDIA_NOT_FOUND);
            return;
        }
        voice.setLocalPath(Uri.fromFile(file));
        callback.onSuccess(message);
    }

    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
            ResultCallback<List<Message>> callback) {
        if (type == null || count <= 0) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        List<Message> found = new ArrayList<>();
        synchronized (this) {
            for (int i = store.size() - 1; i >= 0 && found.size() < count; i--) {
                Message message = store.get(i);
                if (message.getConversationType() == type && message.getTargetId().equals(targetId)
                        && (oldestMessageId <= 0 || message.getMessageId() < oldestMessageId)) {
                    found.add(message);
                }
            }
        }
        callback.onSuccess(found);
    }

    public void getConversationListByPage(ResultCallback<List<Conversation>> callback, long timestamp, int count,
            Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = Arrays.asList(types);
        List<Conversation> found = new ArrayList<>();
        synchronized (this) {
            for (Conversation conversation : conversations.values()) {
                if ((wanted.isEmpty() || wanted.contains(conversation.getConversationType()))
                        && (timestamp <= 0 || conversation.getSentTime() < timestamp)) {
                    found.add(conversation);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.getSentTime(), a.getSentTime()));
        callback.onSuccess(new ArrayList<>(found.subList(0, Math.min(found.size(), Math.max(0, count)))));
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        if (type == null || targetId == null || targetId.isEmpty()) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        synchronized (this) {
            store.removeIf(m -> m.getConversationType() == type && m.getTargetId().equals(targetId));
        }
        callback.onSuccess(true);
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        if (messageIds == null || messageIds.length == 0) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        synchronized (this) {
            for (int id : messageIds) {
                if (find(id) == null) {
                    callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
                    return;
                }
            }
            for (Iterator<Message> it = store.iterator(); it.hasNext(); ) {
                int id = it.next().getMessageId();
                for (int wanted : messageIds) {
                    if (id == wanted) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        callback.onSuccess(true);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        if (type == null || targetId == null) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        boolean removed;
        synchronized (this) {
            removed = conversations.remove(key(type, targetId)) != null;
        }
        callback.onSuccess(removed);
    }

    public void setMessageReceivedStatus(int messageId, Message.ReceivedStatus status, ResultCallback<Boolean> callback) {
        Message message = find(messageId);
        if (message == null) {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
            return;
        }
        // Only the read flag is applied here; the SDK stores the whole received status, including
        // flags such as listened and downloaded.
        if (status.isRead()) {
            message.getReceivedStatus().setRead();
        }
        callback.onSuccess(true);
    }

    /** Joins the room and receives its last defMessageCount messages. */
    public void joinChatRoom(String roomId, int defMessageCount, OperationCallback callback) {
        String user = currentUserId();
        if (user == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        if (roomId == null || roomId.isEmpty()) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        // Here a count of 0 or below fetches no history and no upper cap applies, whereas the SDK
        // treats -1 as none, 0 as its default of ten and caps the count at fifty.
        for (Message message : ImServer.join(roomId, user, defMessageCount)) {
            receive(message);
        }
        callback.onSuccess();
    }

    public void quitChatRoom(String roomId, OperationCallback callback) {
        String user = currentUserId();
        if (user == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
        } else if (!ImServer.quit(roomId, user)) {
            callback.onError(ErrorCode.NOT_IN_CHATROOM);
        } else {
            callback.onSuccess();
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode e);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        public abstract void onDatabaseOpened(DatabaseOpenStatus status);

        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);
    }

    public enum ErrorCode {
        NOT_CONNECTED(30001), PARAMETER_ERROR(33003), NOT_IN_CHATROOM(23406), MESSAGE_NOT_FOUND(34001), MEDIA_NOT_FOUND(34002);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT(31004), RC_CONN_NOT_INIT(33001);

        private final int value;

        ConnectionErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS(0), DATABASE_OPEN_ERROR(33002);

        private final int value;

        DatabaseOpenStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
