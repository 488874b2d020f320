/*
 * Builds request bodies that name a conversation by its short id and posts them through ImHttp.
 * Requests whose answer is a conversation go through call, which stores the answer in
 * ConversationManager, so observers hear of it before the caller's callback runs. Member requests
 * hand their lists straight to the callback without touching the store. delete and dissolve also
 * drop the conversation locally, after the server agrees, or at once for a local-only delete.
 */
package app.optional.im;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The requests that change conversations and their members: each goes to the server, then the
 * answer goes into the local store (and so to the observers), then to the callback.
 */
public final class ConversationRequest {
    private static final ConversationRequest INSTANCE = new ConversationRequest();
    /**
     * Gson type token so member answers decode as List<MemberEntity>.
     */
    private static final Type MEMBERS = new TypeToken<List<MemberEntity>>() {
    }.getType();

    private ConversationRequest() {
    }

    public static ConversationRequest getInstance() {
        return INSTANCE;
    }

    /** A request body that names the conversation by its short id. */
    static Map<String, Object> body(String conversationId) {
        Map<String, Object> body = new HashMap<>();
        body.put("shortId", conversationId == null ? -1 : ImUtils.toLongId(conversationId));
        return body;
    }

    private static Map<String, Object> body(String conversationId, String key, Object value) {
        Map<String, Object> body = body(conversationId);
        body.put(key, value);
        return body;
    }

    /** Sends a request whose answer is the user's view of the conversation, and stores that view. */
    void call(String path, Map<String, Object> body, final ResultCallback<ConversationEntity> callback) {
        ImHttp.post(path, body, ConversationEntity.class, new ResultCallback<ConversationEntity>() {
            @Override
            public void onSuccess(ConversationEntity data) {
                ConversationManager.getInstance().put(data);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /** Like call, but the callback gets the conversation id. */
    private void callForId(String path, Map<String, Object> body, final String conversationId, final ResultCallback<String> callback) {
        // The stored answer is not handed on; the callback must not be null.
        call(path, body, new ResultCallback<ConversationEntity>() {
            @Override
            public void onSuccess(ConversationEntity data) {
                callback.onSuccess(conversationId);
            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * body sets shortId from conversationId, then the next line overwrites it with the explicit
     * shortId; ConversationManager passes the same key as both.
     */
    public void fetchConversation(int inbox, String conversationId, long shortId, int conversationType, ResultCallback<ConversationEntity> callback) {
        Map<String, Object> body = body(conversationId, "inbox", inbox);
        body.put("shortId", shortId);
        body.put("type", conversationType);
        call("conversation/get", body, callback);
    }

    /** Brings the conversation up to date from the server. */
    public void updateConversation(String conversationId, ConversationOpCallback callback) {
        // Sends only the short id; the answer replaces the stored copy.
        call("conversation/get", body(conversationId), callback);
    }

    public void setName(String conversationId, String name, Map<String, String> ext, ConversationOpCallback callback) {
        set(conversationId, "name", name, ext, callback);
    }

    public void setDesc(String conversationId, String desc, Map<String, String> ext, ConversationOpCallback callback) {
        set(conversationId, "desc", desc, ext, callback);
    }

    public void setIcon(String conversationId, String icon, Map<String, String> ext, ConversationOpCallback callback) {
        set(conversationId, "icon", icon, ext, callback);
    }

    public void setNotice(String conversationId, String notice, Map<String, String> ext, ConversationOpCallback callback) {
        set(conversationId, "notice", notice, ext, callback);
    }

    /**
     * No ext is sent with the ext maps themselves.
     */
    public void setCoreExt(String conversationId, Map<String, String> coreExt, ConversationOpCallback callback) {
        set(conversationId, "coreExt", coreExt, null, callback);
    }

    public void setSettingExt(String conversationId, Map<String, String> settingExt, ConversationOpCallback callback) {
        set(conversationId, "settingExt", settingExt, null, callback);
    }

    public void setMute(String conversationId, boolean mute, ConversationOpCallback callback) {
        set(conversationId, "mute", mute, null, callback);
    }

    /**
     * ext is put into the body even when null.
     */
    private void set(String conversationId, String key, Object value, Map<String, String> ext, ConversationOpCallback callback) {
        Map<String, Object> body = body(conversationId, key, value);
        body.put("ext", ext);
        call("conversation/set", body, callback);
    }

    /**
     * Names no conversation; uniqueId goes out as bizIdentity, and the created conversation is
     * stored through call.
     */
    public void create(CreateConversationRequest request, ConversationOpCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("inbox", request.inboxType);
        body.put("type", request.conversationType);
        body.put("members", request.members);
        body.put("bizIdentity", request.uniqueId);
        body.put("ext", request.ext);
        call("conversation/create", body, callback);
    }

    /** Drops the conversation from the local list and, unless localOnly, from the user's list on the server. */
    public void delete(final String conversationId, boolean localOnly, final ResultCallback<String> callback) {
        // A local-only delete is posted to the main looper with no request, so the callback still
        // runs later, not inside this call.
        if (localOnly) {
            AsyncTaskRunner.runOnMain(() -> {
                ConversationManager.getInstance().remove(conversationId);
                callback.onSuccess(conversationId);
            });
            return;
        }
        // The local copy is dropped only after the server agrees; on failure it stays.
        ImHttp.post("conversation/delete", body(conversationId), Object.class, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                ConversationManager.getInstance().remove(conversationId);
                callback.onSuccess(conversationId);
            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Answers are not stored, so conversation observers are not told of member changes here.
     */
    public void addMembers(String conversationId, List<Long> uids, Map<String, String> ext, ResultCallback<List<MemberEntity>> callback) {
        Map<String, Object> body = body(conversationId, "uids", uids);
        body.put("ext", ext);
        ImHttp.post("member/add", body, MEMBERS, callback);
    }

    /**
     * As in fetchConversation, the explicit shortId replaces the one body derived from the id.
     */
    public void joinConversation(String conversationId, long shortId, List<Long> uids, int role, int inbox, Map<String, String> ext,
                                 ResultCallback<List<MemberEntity>> callback) {
        Map<String, Object> body = body(conversationId, "uids", uids);
        body.put("shortId", shortId);
        body.put("role", role);
        body.put("inbox", inbox);
        body.put("ext", ext);
        ImHttp.post("member/join", body, MEMBERS, callback);
    }

    public void removeMembers(String conversationId, List<Long> uids, Map<String, String> ext, ResultCallback<List<MemberEntity>> callback) {
        Map<String, Object> body = body(conversationId, "uids", uids);
        body.put("ext", ext);
        ImHttp.post("member/remove", body, MEMBERS, callback);
    }

    /**
     * The answer is stored through call before the callback gets the id.
     */
    public void leave(String conversationId, ResultCallback<String> callback) {
        callForId("conversation/leave", body(conversationId), conversationId, callback);
    }

    /** @param removeLocal the dissolved group is dropped from the local list */
    public void dissolve(final String conversationId, final boolean removeLocal, final ResultCallback<String> callback) {
        callForId("conversation/dissolve", body(conversationId), conversationId, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (removeLocal) {
                    ConversationManager.getInstance().remove(conversationId);
                }
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Takes one uid, and the answer is a single MemberEntity.
     */
    public void setMemberRole(String conversationId, long uid, int role, Map<String, String> ext, ResultCallback<MemberEntity> callback) {
        Map<String, Object> body = body(conversationId, "uid", uid);
        body.put("role", role);
        body.put("ext", ext);
        ImHttp.post("member/role", body, MemberEntity.class, callback);
    }

    /**
     * The name is sent under the key "alias".
     */
    public void setMemberName(String conversationId, long uid, String name, Map<String, String> ext, ResultCallback<MemberEntity> callback) {
        Map<String, Object> body = body(conversationId, "uid", uid);
        body.put("alias", name);
        body.put("ext", ext);
        ImHttp.post("member/name", body, MemberEntity.class, callback);
    }
}
