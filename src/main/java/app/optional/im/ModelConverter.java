package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns the core's models into the module's and back; null in gives null out.
 */
public final class ModelConverter {
    private ModelConverter() {
    }

    public static IMErrorInfo errorInfo(int code, String message) {
        IMErrorInfo info = new IMErrorInfo();
        info.code = code;
        info.message = message;
        return info;
    }

    public static IMErrorInfo toErrorInfo(ImError error) {
        return error == null ? null : errorInfo(error.code, error.message);
    }

    public static ConversationOpResult toOpResult(ImError error) {
        if (error == null) {
            return null;
        }
        ConversationOpResult result = new ConversationOpResult(error.code);
        result.message = error.message;
        return result;
    }

    public static IMConversation toConversation(ConversationEntity entity) {
        if (entity == null) {
            return null;
        }
        IMConversation c = new IMConversation();
        c.conversationId = entity.conversationId;
        c.conversationShortId = entity.conversationShortId;
        c.conversationType = entity.conversationType;
        c.inboxType = entity.inboxType;
        c.name = entity.name;
        c.desc = entity.desc;
        c.icon = entity.icon;
        c.notice = entity.notice;
        c.coreExt = entity.coreExt;
        c.settingExt = entity.settingExt;
        c.localExt = entity.localExt;
        c.draft = entity.draft;
        c.mute = entity.mute;
        c.unreadCount = entity.unreadCount;
        c.readIndex = entity.readIndex;
        c.lastMessageIndex = entity.lastMessageIndex;
        c.membersCount = entity.membersCount;
        c.lastMessage = toIMMessage(entity.lastMessage);
        c.dissolved = entity.dissolved;
        c.isMember = entity.isMember;
        return c;
    }

    public static IMMember toMember(MemberEntity entity) {
        if (entity == null) {
            return null;
        }
        IMMember member = new IMMember();
        member.conversationId = entity.conversationId;
        member.uid = entity.uid;
        member.role = entity.role;
        member.alias = entity.alias;
        return member;
    }

    public static List<IMMember> toMemberList(List<MemberEntity> entities) {
        if (entities == null) {
            return null;
        }
        List<IMMember> members = new ArrayList<>();
        for (MemberEntity entity : entities) {
            members.add(toMember(entity));
        }
        return members;
    }

    public static IMMessage toIMMessage(BroadcastMessage message) {
        if (message == null) {
            return null;
        }
        IMMessage m = new IMMessage();
        m.index = message.index;
        m.uuid = message.uuid;
        m.conversationId = message.conversationId;
        m.conversationShortId = message.conversationShortId;
        m.conversationType = message.conversationType;
        m.sender = message.sender;
        m.msgType = message.msgType;
        m.content = message.content;
        m.ext = message.ext;
        m.localExt = message.localExt;
        m.attachments = toAttachments(message.attachments);
        m.status = message.msgStatus;
        m.recalled = message.recalled;
        m.createdAt = message.createdAt;
        return m;
    }

    public static List<IMMessage> toIMMessages(List<BroadcastMessage> messages) {
        if (messages == null) {
            return null;
        }
        List<IMMessage> result = new ArrayList<>();
        for (BroadcastMessage message : messages) {
            result.add(toIMMessage(message));
        }
        return result;
    }

    /**
     * A message the game built itself, for sending: a new uuid when it has none, and the short id
     * from its conversation id when it has none.
     */
    public static BroadcastMessage toBroadcastMessage(IMMessage message) {
        if (message == null) {
            return null;
        }
        BroadcastMessage m = new BroadcastMessage();
        m.uuid = TextUtils.isEmpty(message.uuid) ? UUID.randomUUID().toString() : message.uuid;
        m.conversationId = message.conversationId;
        m.conversationShortId = message.conversationShortId != 0 ? message.conversationShortId
                : ImUtils.toLongId(message.conversationId);
        m.conversationType = message.conversationType;
        m.index = message.index;
        m.sender = message.sender != 0 ? message.sender : ImSessionState.uid;
        m.msgType = message.msgType;
        m.content = message.content;
        m.ext = message.ext;
        m.localExt = message.localExt;
        m.attachments = toAttachments(message.attachments);
        m.msgStatus = message.status;
        m.recalled = message.recalled;
        m.createdAt = message.createdAt != 0 ? message.createdAt : System.currentTimeMillis();
        return m;
    }

    /** Copies of the attachments, so that the core's changes do not reach the caller's objects. */
    public static List<IMAttachment> toAttachments(List<IMAttachment> attachments) {
        if (attachments == null) {
            return null;
        }
        List<IMAttachment> result = new ArrayList<>();
        for (IMAttachment attachment : attachments) {
            IMAttachment copy = new IMAttachment();
            copy.msgUuid = attachment.msgUuid;
            copy.localPath = attachment.localPath;
            copy.url = attachment.url;
            result.add(copy);
        }
        return result;
    }

    public static BroadcastMessage attachMentions(BroadcastMessage message, List<Long> mentionedUsers) {
        if (message != null && mentionedUsers != null) {
            message.mentionedUsers = new ArrayList<>(mentionedUsers);
        }
        return message;
    }

    public static IMMsgPageData toMsgPageData(BroadcastPageData page) {
        if (page == null) {
            return null;
        }
        IMMsgPageData data = new IMMsgPageData();
        data.messageList = toIMMessages(page.messageList);
        data.cursor = page.cursor;
        data.nextCursor = page.nextCursor;
        return data;
    }

    public static List<ConversationEntity> toUserCountEntities(List<IMConversationUserCount> counts) {
        if (counts == null) {
            return null;
        }
        List<ConversationEntity> entities = new ArrayList<>();
        for (IMConversationUserCount count : counts) {
            ConversationEntity entity = new ConversationEntity();
            entity.conversationId = count.conversationId;
            entity.conversationShortId = count.conversationShortId != 0 ? count.conversationShortId
                    : ImUtils.toLongId(count.conversationId);
            entity.conversationType = count.conversationType;
            entity.userCount = count.userCount;
            entities.add(entity);
        }
        return entities;
    }

    public static List<IMConversationUserCount> toConversations(List<ConversationEntity> entities) {
        if (entities == null) {
            return null;
        }
        List<IMConversationUserCount> counts = new ArrayList<>();
        for (ConversationEntity entity : entities) {
            IMConversationUserCount count = new IMConversationUserCount();
            count.conversationId = entity.conversationId;
            count.conversationShortId = entity.conversationShortId;
            count.conversationType = entity.conversationType;
            count.userCount = entity.userCount;
            counts.add(count);
        }
        return counts;
    }

    public static IMBlockListInfo toBlockListInfo(BlockListEntity entity) {
        if (entity == null) {
            return null;
        }
        IMBlockListInfo info = new IMBlockListInfo();
        info.uids = entity.uids;
        info.nextOffset = entity.nextOffset;
        info.hasMore = entity.hasMore;
        return info;
    }
}
