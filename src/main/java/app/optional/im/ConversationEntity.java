package app.optional.im;

import java.util.Map;

/**
 * The core's conversation: the server's view of it for the current user, plus what is kept only
 * on this device (draft, local ext).
 */
public class ConversationEntity {
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public int inboxType;
    public String bizIdentity;
    public long owner;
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
    public BroadcastMessage lastMessage;
    public boolean dissolved;
    /** false once the current user has left or was removed */
    public boolean isMember = true;
    /** when the conversation last changed, in ms */
    public long updatedAt;
    /** older messages than those loaded are on the server */
    public boolean hasMore;
    /** the users in the conversation, for getUserCount */
    public long userCount;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setConversationShortId(long conversationShortId) {
        this.conversationShortId = conversationShortId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getInboxType() {
        return inboxType;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public long getReadIndex() {
        return readIndex;
    }

    public long getLastMessageIndex() {
        return lastMessageIndex;
    }

    /** Older messages than those its open room loaded are on the server. */
    public boolean hasMore() {
        MessageModel room = MessageModelManager.peek(conversationId);
        return room != null && room.loaded ? room.hasOlder() : hasMore;
    }
}
