// Part of the chat SDK's in-process replacement (the chat server is not here): the server side.
// It issues nothing itself: tokens, other users and blocked words are given by the caller (a test,
// or the start's script). It checks tokens, keeps chat rooms, their members and history, stores
// uploaded voice files for download, routes messages to the connected user and blocks a message
// that holds a blocked word.
package io.rong.imlib;

import android.net.Uri;

import io.rong.imlib.model.BlockedMessageInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.HQVoiceMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImServer {
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Set<String> blockedWords = new HashSet<>();
    private static final Map<String, Set<String>> roomMembers = new HashMap<>();
    private static final Map<String, List<Message>> roomHistory = new HashMap<>();
    private static final Map<String, byte[]> media = new HashMap<>();
    private static long nextUid = 1;
    private static RongIMClient attachedClient;
    private static String attachedUser;

    private ImServer() {
    }

    /** A token the server accepts, for that user. */
    public static synchronized void addToken(String token, String userId) {
        tokens.put(token, userId);
    }

    /** Text messages holding this word are blocked. */
    public static synchronized void addBlockedWord(String word) {
        blockedWords.add(word);
    }

    /** Another user sends a text message (private: to the user targetId; chat room: to room targetId). */
    public static void deliverText(String fromUserId, int conversationType, String targetId, String text) {
        Message message = Message.obtain(targetId, Conversation.ConversationType.setValue(conversationType), TextMessage.obtain(text));
        send(fromUserId, message);
    }

    /** Another user sends the voice recording in audioPath, uploaded to the server first. */
    public static void deliverVoice(String fromUserId, int conversationType, String targetId, String audioPath, int duration)
            throws IOException {
        Uri url = upload(Files.readAllBytes(new File(audioPath).toPath()));
        Message message = Message.obtain(targetId, Conversation.ConversationType.setValue(conversationType),
                HQVoiceMessage.obtainRemote(url, duration));
        send(fromUserId, message);
    }

    static synchronized String userForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    static synchronized void attach(RongIMClient client, String userId) {
        attachedClient = client;
        attachedUser = userId;
    }

    static synchronized void detach(RongIMClient client) {
        if (attachedClient == client) {
            attachedClient = null;
            attachedUser = null;
        }
    }

    public static synchronized boolean isMember(String roomId, String userId) {
        Set<String> members = roomMembers.get(roomId);
        return members != null && members.contains(userId);
    }

    static synchronized List<Message> join(String roomId, String userId, int lastCount) {
        roomMembers.computeIfAbsent(roomId, k -> new HashSet<>()).add(userId);
        List<Message> history = roomHistory.getOrDefault(roomId, new ArrayList<>());
        return new ArrayList<>(history.subList(Math.max(0, history.size() - Math.max(0, lastCount)), history.size()));
    }

    static synchronized boolean quit(String roomId, String userId) {
        Set<String> members = roomMembers.get(roomId);
        return members != null && members.remove(userId);
    }

    public static synchronized List<Message> roomHistory(String roomId, long recordTime, int count, boolean ascending) {
        List<Message> found = new ArrayList<>();
        for (Message message : roomHistory.getOrDefault(roomId, new ArrayList<>())) {
            if (message.getSentTime() >= recordTime) {
                found.add(message);
            }
        }
        if (!ascending) {
            java.util.Collections.reverse(found);
        }
        return new ArrayList<>(found.subList(0, Math.min(found.size(), Math.max(0, count))));
    }

    static synchronized Uri upload(byte[] data) {
        Uri url = Uri.parse("immedia://server/" + (media.size() + 1));
        media.put(url.toString(), data);
        return url;
    }

    static synchronized byte[] download(Uri url) {
        return url == null ? null : media.get(url.toString());
    }

    /**
     * Takes a message from a user: gives it its uid and time, then blocks it or keeps and routes
     * it. Returns the block info for a blocked message, else null.
     */
    static BlockedMessageInfo send(String fromUserId, Message message) {
        RongIMClient recipient = null;
        Message copy;
        synchronized (ImServer.class) {
            message.setUId("UID-" + (nextUid++));
            message.setSentTime(System.currentTimeMillis());
            message.setSenderUserId(fromUserId);
            MessageContent content = message.getContent();
            if (content instanceof TextMessage) {
                String text = ((TextMessage) content).getContent();
                for (String word : blockedWords) {
                    if (text != null && text.contains(word)) {
                        return new BlockedMessageInfo(message.getConversationType(), message.getTargetId(),
                                message.getUId(), BlockedMessageInfo.BlockType.CUSTOM);
                    }
                }
            }
            boolean room = message.getConversationType() == Conversation.ConversationType.CHATROOM;
            String targetId = room ? message.getTargetId() : fromUserId;
            if (content instanceof HQVoiceMessage) {
                content = HQVoiceMessage.obtainRemote(((HQVoiceMessage) content).getMediaUrl(), ((HQVoiceMessage) content).getDuration());
            }
            content.setExtra(message.getContent().getExtra());
            copy = Message.obtain(targetId, message.getConversationType(), content);
            copy.setUId(message.getUId());
            copy.setSentTime(message.getSentTime());
            copy.setSenderUserId(fromUserId);
            copy.setMessageDirection(Message.MessageDirection.RECEIVE);
            if (room) {
                roomHistory.computeIfAbsent(targetId, k -> new ArrayList<>()).add(copy);
            }
            if (attachedUser != null && !attachedUser.equals(fromUserId)
                    && (room ? isMember(targetId, attachedUser) : attachedUser.equals(message.getTargetId()))) {
                recipient = attachedClient;
            }
        }
        if (recipient != null) {
            recipient.receive(copy);
        }
        return null;
    }
}
