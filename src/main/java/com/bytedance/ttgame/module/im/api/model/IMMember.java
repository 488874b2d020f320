/*
 * One member of a conversation: its uid, role and alias, and the conversation it belongs to.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMMember {
    public String conversationId;
    public long uid;
    public int role;
    public String alias;
}
