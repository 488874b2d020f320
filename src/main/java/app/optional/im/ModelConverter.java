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
import com.google.gson.reflect.TypeToken;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns the core's models into the module's and back; null in gives null out. The two sides name
 * their fields alike, so a model is copied field by field through its JSON form.
 */
public final class ModelConverter {
    private ModelConverter() {
    }

    private static <T> T copy(Object from, java.lang.reflect.Type type) {
        return from == null ? null : ImHttp.GSON.fromJson(ImHttp.GSON.toJsonTree(from), type);
    }

    public static IMErrorInfo errorInfo(int code, String message) {
        IMErrorInfo info = new IMErrorInfo();
        info.code = code;
        info.message = message;
        return info;
    }

    public static IMErrorInfo toErrorInfo(ImError error) {
        return copy(error, IMErrorInfo.class);
    }

    public static ConversationOpResult toOpResult(ImError error) {
        return copy(error, ConversationOpResult.class);
    }

    public static IMConversation toConversation(ConversationEntity entity) {
        return copy(entity, IMConversation.class);
    }

    public static IMMember toMember(MemberEntity entity) {
        return copy(entity, IMMember.class);
    }

    public static List<IMMember> toMemberList(List<MemberEntity> entities) {
        return copy(entities, new TypeToken<List<IMMember>>() {
        }.getType());
    }

    public static IMMessage toIMMessage(BroadcastMessage message) {
        return copy(message, IMMessage.class);
    }

    public static List<IMMessage> toIMMessages(List<BroadcastMessage> messages) {
        return copy(messages, new TypeToken<List<IMMessage>>() {
        }.getType());
    }

    /**
     * A message the game built itself, for sending: a new uuid when it has none, the short id from
     * its conversation id when it has none, and the current user as sender.
     */
    public static BroadcastMessage toBroadcastMessage(IMMessage message) {
        BroadcastMessage m = copy(message, BroadcastMessage.class);
        if (m != null) {
            m.uuid = TextUtils.isEmpty(m.uuid) ? UUID.randomUUID().toString() : m.uuid;
            m.conversationShortId = m.conversationShortId != 0 ? m.conversationShortId : ImUtils.toLongId(m.conversationId);
            m.sender = ImSessionState.uid;
        }
        return m;
    }

    /** Copies of the attachments, so that the core's changes do not reach the caller's objects. */
    public static List<IMAttachment> toAttachments(List<IMAttachment> attachments) {
        return copy(attachments, new TypeToken<List<IMAttachment>>() {
        }.getType());
    }

    public static BroadcastMessage attachMentions(BroadcastMessage message, List<Long> mentionedUsers) {
        if (message != null && mentionedUsers != null) {
            message.mentionedUsers = new ArrayList<>(mentionedUsers);
        }
        return message;
    }

    public static IMMsgPageData toMsgPageData(BroadcastPageData page) {
        return copy(page, IMMsgPageData.class);
    }

    /** The conversations to count, by short id, from the game's list. */
    public static List<ConversationEntity> toUserCountEntities(List<IMConversationUserCount> counts) {
        List<ConversationEntity> entities = copy(counts, new TypeToken<List<ConversationEntity>>() {
        }.getType());
        for (int i = 0; entities != null && i < entities.size(); i++) {
            ConversationEntity entity = entities.get(i);
            if (entity.conversationShortId == 0) {
                entity.conversationShortId = ImUtils.toLongId(entity.conversationId);
            }
        }
        return entities;
    }

    public static List<IMConversationUserCount> toConversations(List<ConversationEntity> entities) {
        return copy(entities, new TypeToken<List<IMConversationUserCount>>() {
        }.getType());
    }

    public static IMBlockListInfo toBlockListInfo(BlockListEntity entity) {
        return copy(entity, IMBlockListInfo.class);
    }
}
