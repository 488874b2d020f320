/*
 * One row of getUserCount: the caller names a conversation, and the answer fills its short id and
 * user count.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMConversationUserCount {
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    /** filled in by getUserCount */
    public long userCount;
}
