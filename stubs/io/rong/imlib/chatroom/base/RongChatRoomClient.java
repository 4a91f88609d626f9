// Part of the chat SDK's in-process replacement: a chat room's server history, for members.
package io.rong.imlib.chatroom.base;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.ImServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.List;

public final class RongChatRoomClient {
    private static final RongChatRoomClient INSTANCE = new RongChatRoomClient();

    private RongChatRoomClient() {
    }

    public static RongChatRoomClient getInstance() {
        return INSTANCE;
    }

    /** Up to count messages sent at or after recordTime, in the order asked for. */
    public void getChatroomHistoryMessages(String roomId, long recordTime, int count, IRongCoreEnum.TimestampOrder order,
            IRongCoreCallback.IChatRoomHistoryMessageCallback callback) {
        String userId = RongIMClient.getInstance().currentUserId();
        if (userId == null) {
            callback.onError(IRongCoreEnum.CoreErrorCode.NOT_CONNECTED);
            return;
        }
        if (!ImServer.isMember(roomId, userId)) {
            callback.onError(IRongCoreEnum.CoreErrorCode.NOT_IN_CHATROOM);
            return;
        }
        List<Message> messages = ImServer.roomHistory(roomId, recordTime, count, order == IRongCoreEnum.TimestampOrder.RC_TIMESTAMP_ASC);
        callback.onSuccess(messages, System.currentTimeMillis());
    }
}
