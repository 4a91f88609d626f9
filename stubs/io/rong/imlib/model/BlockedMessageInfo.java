// Part of the chat SDK's in-process replacement: a message the server blocked, and why.
package io.rong.imlib.model;

public class BlockedMessageInfo {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String blockMsgUId;
    private final BlockType type;

    public BlockedMessageInfo(Conversation.ConversationType conversationType, String targetId, String blockMsgUId, BlockType type) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.blockMsgUId = blockMsgUId;
        this.type = type;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getBlockMsgUId() {
        return blockMsgUId;
    }

    public BlockType getType() {
        return type;
    }

    public enum BlockType {
        UNKNOWN(0), GLOBAL(1), CUSTOM(2);

        public final int value;

        BlockType(int value) {
            this.value = value;
        }
    }
}
