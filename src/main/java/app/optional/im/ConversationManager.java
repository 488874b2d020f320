package app.optional.im;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The conversations of the logged-in user, kept in memory in the order they arrived. Every change
 * is told to ConversationObserverRegistry and ConversationListManager.
 */
public final class ConversationManager {
    private static final ConversationManager INSTANCE = new ConversationManager();
    private static final Type LIST_TYPE = new TypeToken<List<ConversationEntity>>() {
    }.getType();

    private final Map<String, ConversationEntity> conversations = Collections.synchronizedMap(new LinkedHashMap<>());

    private ConversationManager() {
    }

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    public ConversationEntity getConversation(String conversationId) {
        return conversationId == null ? null : conversations.get(conversationId);
    }

    /** The stored conversation, or null when it is unknown, handed over on the main looper. */
    public void loadConversation(final String conversationId, final ResultCallback<ConversationEntity> callback) {
        AsyncTaskRunner.runOnMain(() -> callback.onSuccess(getConversation(conversationId)));
    }

    /** Fetches a conversation by its key, the short id, from the server and stores it. */
    public void fetchConversation(int inbox, long key, ResultCallback<ConversationEntity> callback) {
        ConversationRequest.getInstance().fetchConversation(inbox, String.valueOf(key), key, ConversationTypeConst.Type.SINGLE, callback);
    }

    /** Replaces each inbox's conversations with the server's list of them. */
    public void syncList() {
        for (final int inbox : ImLoginManager.getInstance().inboxes()) {
            ImHttp.post("conversation/list", Collections.singletonMap("inbox", inbox), LIST_TYPE, new ResultCallback<List<ConversationEntity>>() {
                @Override
                public void onSuccess(List<ConversationEntity> data) {
                    Set<String> kept = new HashSet<>();
                    for (ConversationEntity entity : data) {
                        kept.add(entity.conversationId);
                        put(entity);
                    }
                    for (ConversationEntity entity : new ArrayList<>(conversations.values())) {
                        if (entity.inboxType == inbox && !kept.contains(entity.conversationId)) {
                            remove(entity.conversationId);
                        }
                    }
                }

                @Override
                public void onFailure(ImError error) {
                    ImLogger.warn("syncList failed, inbox:" + inbox + ", code:" + error.code);
                }
            });
        }
    }

    /** Reads the conversation up to its last message. */
    public void markRead(String conversationId) {
        ConversationEntity entity = getConversation(conversationId);
        if (entity != null) {
            markRead(conversationId, entity.lastMessageIndex);
        }
    }

    /** Reads the conversation up to the message of that index, on the server too. */
    public void markRead(String conversationId, long index) {
        Map<String, Object> body = ConversationRequest.body(conversationId);
        body.put("index", index);
        ConversationRequest.getInstance().call("conversation/read", body, null);
    }

    /** Drops the conversation's local messages. */
    public void clearMessages(String conversationId, final ResultCallback<Boolean> callback) {
        final ConversationEntity entity = getConversation(conversationId);
        AsyncTaskRunner.runOnMain(() -> {
            if (entity == null) {
                callback.onFailure(new ImError(-1001, "conversation not found"));
                return;
            }
            MessageModelManager.clearMessages(entity.conversationId);
            entity.lastMessage = null;
            put(entity);
            callback.onSuccess(true);
        });
    }

    /** Drops every conversation and what is kept of them only on this device. */
    public void clear() {
        conversations.clear();
        DraftStore.clear();
        ConversationListManager.getInstance().onChanged();
    }

    void onPush(JsonObject data) {
        put(ImHttp.GSON.fromJson(data, ConversationEntity.class));
    }

    /** Stores the server's view of a conversation with what is kept of it on this device. */
    void put(ConversationEntity entity) {
        DraftStore.apply(entity);
        conversations.put(entity.conversationId, entity);
        ConversationObserverRegistry.notifyChanged(entity);
        ConversationListManager.getInstance().onChanged();
    }

    void remove(String conversationId) {
        if (conversations.remove(conversationId) != null) {
            ConversationListManager.getInstance().onChanged();
        }
    }

    List<ConversationEntity> all() {
        synchronized (conversations) {
            return new ArrayList<>(conversations.values());
        }
    }
}
