package app.optional.im;

import java.util.List;
import java.util.Map;

public final class ConversationRequest {
    private static final ConversationRequest INSTANCE = new ConversationRequest();

    public static ConversationRequest getInstance() {
        return INSTANCE;
    }

    public void fetchConversation(int inbox, String conversationId, long shortId, int conversationType, ResultCallback<ConversationEntity> callback) {
        Placeholder.fail(callback);
    }

    public void updateConversation(String conversationId, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setName(String conversationId, String name, Map<String, String> ext, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setDesc(String conversationId, String desc, Map<String, String> ext, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setIcon(String conversationId, String icon, Map<String, String> ext, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setNotice(String conversationId, String notice, Map<String, String> ext, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setCoreExt(String conversationId, Map<String, String> coreExt, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setSettingExt(String conversationId, Map<String, String> settingExt, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void setMute(String conversationId, boolean mute, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void create(CreateConversationRequest request, ConversationOpCallback callback) {
        Placeholder.fail(callback);
    }

    public void delete(String conversationId, boolean localOnly, ResultCallback<String> callback) {
        Placeholder.fail(callback);
    }

    public void addMembers(String conversationId, List<Long> uids, Map<String, String> ext, ResultCallback<List<MemberEntity>> callback) {
        Placeholder.fail(callback);
    }

    public void joinConversation(String conversationId, long shortId, List<Long> uids, int role, int inbox, Map<String, String> ext,
                                 ResultCallback<List<MemberEntity>> callback) {
        Placeholder.fail(callback);
    }

    public void removeMembers(String conversationId, List<Long> uids, Map<String, String> ext, ResultCallback<List<MemberEntity>> callback) {
        Placeholder.fail(callback);
    }

    public void leave(String conversationId, ResultCallback<String> callback) {
        Placeholder.fail(callback);
    }

    public void dissolve(String conversationId, boolean removeLocal, ResultCallback<String> callback) {
        Placeholder.fail(callback);
    }

    public void setMemberRole(String conversationId, long uid, int role, Map<String, String> ext, ResultCallback<MemberEntity> callback) {
        Placeholder.fail(callback);
    }

    public void setMemberName(String conversationId, long uid, String name, Map<String, String> ext, ResultCallback<MemberEntity> callback) {
        Placeholder.fail(callback);
    }
}
