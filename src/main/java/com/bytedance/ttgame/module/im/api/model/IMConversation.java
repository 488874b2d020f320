/*
 * A conversation as handed to listeners and observers. It holds ids, type and inbox, and the name,
 * description, icon and notice that the setConversation calls edit. It also holds the core,
 * setting and local ext maps, the draft, mute flag, read and unread state, member count, last
 * message, and dissolution and membership flags.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

public class IMConversation {
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public int inboxType;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public Map<String, String> coreExt;
    public Map<String, String> settingExt;
    public Map<String, String> localExt;
    public String draft;
    public boolean mute;
    public long unreadCount;
    public long readIndex;
    public long lastMessageIndex;
    public int membersCount;
    public IMMessage lastMessage;
    public boolean dissolved;
    /** false once the current user has left or was removed */
    public boolean isMember;
}
