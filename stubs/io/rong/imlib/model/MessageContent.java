// Part of the chat SDK's in-process replacement (the chat SDK and its server are not here): a
// message's content, with its extra.
package io.rong.imlib.model;

public abstract class MessageContent {
    private String extra;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
