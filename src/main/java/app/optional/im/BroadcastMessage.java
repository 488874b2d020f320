/*
 * Holds one message of any conversation type as plain public fields, which Gson fills from server
 * answers and pushed frames. Identity is the uuid alone, so two copies of one message that differ
 * in index or status compare equal and hash alike. The Builder copies the conversation fields from
 * a ConversationEntity, and build stamps a random uuid, ImSessionState's uid and the local clock
 * in ms.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMAttachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The core's message, for every conversation type. Two messages with the same uuid are the same
 * message.
 */
public class BroadcastMessage {
    /**
     * BroadcastCursorStore.send sets this before posting; the server's answer carries the stored
     * status.
     */
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_FAILED = 3;

    public String uuid;
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public int inbox;
    /** the server's number of the message in its conversation, 0 until sent */
    public long index;
    public long sender;
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public List<IMAttachment> attachments;
    public List<Long> mentionedUsers;
    public int status;
    public boolean recalled;
    public long createdAt;

    public String getUuid() {
        return uuid;
    }

    public long getIndex() {
        return index;
    }

    public long getConversationShortId() {
        return conversationShortId;
    }

    public void setMsgStatus(int msgStatus) {
        this.status = msgStatus;
    }

    public List<IMAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<IMAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    /**
     * Creates the map on first use; a key given again overwrites the earlier value.
     */
    public void putLocalExt(Map<String, String> values) {
        if (localExt == null) {
            localExt = new HashMap<>();
        }
        localExt.putAll(values);
    }

    @Override
    public boolean equals(Object o) {
        // Two messages that both have a null uuid are equal, since Objects.equals(null, null) is
        // true.
        return o instanceof BroadcastMessage && Objects.equals(uuid, ((BroadcastMessage) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }

    public static class Builder {
        /**
         * build returns this same instance each time, so a second build on one Builder stamps the
         * earlier message anew.
         */
        private final BroadcastMessage message = new BroadcastMessage();

        public Builder setConversation(ConversationEntity conversation) {
            message.conversationId = conversation.conversationId;
            message.conversationShortId = conversation.conversationShortId;
            message.conversationType = conversation.conversationType;
            message.inbox = conversation.inboxType;
            return this;
        }

        public Builder setMsgType(int msgType) {
            message.msgType = msgType;
            return this;
        }

        public Builder setContent(String content) {
            message.content = content;
            return this;
        }

        /** A new message of the current user, with a new uuid. */
        public BroadcastMessage build() {
            message.uuid = UUID.randomUUID().toString();
            message.sender = ImSessionState.uid;
            message.createdAt = System.currentTimeMillis();
            return message;
        }
    }
}
