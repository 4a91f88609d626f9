// Part of the chat SDK's in-process replacement: the core enums.
package io.rong.imlib;

public interface IRongCoreEnum {
    enum TimestampOrder {
        RC_TIMESTAMP_DESC, RC_TIMESTAMP_ASC
    }

    enum CoreErrorCode {
        NOT_CONNECTED(30001), PARAMETER_ERROR(33003), NOT_IN_CHATROOM(23406);

        public final int code;

        CoreErrorCode(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }
}
