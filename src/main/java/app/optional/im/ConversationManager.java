package app.optional.im;

import com.google.gson.JsonObject;

public final class ConversationManager {
    private static final ConversationManager INSTANCE = new ConversationManager();

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    public ConversationEntity getConversation(String conversationId) {
        return null;
    }

    public void loadConversation(String conversationId, ResultCallback<ConversationEntity> callback) {
        AsyncTaskRunner.runOnMain(() -> callback.onSuccess(getConversation(conversationId)));
    }

    public void fetchConversation(int inbox, long key, ResultCallback<ConversationEntity> callback) {
        Placeholder.fail(callback);
    }

    public void syncList() {
    }

    public void markRead(String conversationId) {
    }

    public void markRead(String conversationId, long index) {
    }

    public void clearMessages(String conversationId, ResultCallback<Boolean> callback) {
        Placeholder.fail(callback);
    }

    public void clear() {
    }

    void onPush(JsonObject data) {
    }
}
