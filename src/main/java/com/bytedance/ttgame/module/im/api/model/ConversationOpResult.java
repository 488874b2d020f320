/*
 * Outcome of a conversation operation; the constructor sets only code, so message stays null until
 * assigned.
 */
package com.bytedance.ttgame.module.im.api.model;

public class ConversationOpResult {
    public int code;
    public String message;

    public ConversationOpResult(int code) {
        this.code = code;
    }
}
