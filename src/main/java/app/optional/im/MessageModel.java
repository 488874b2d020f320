package app.optional.im;

import com.google.gson.JsonObject;

public class MessageModel {
    public static void add(BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        Placeholder.fail(callback);
    }

    public static void send(BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        Placeholder.fail(callback);
    }

    public static void update(BroadcastMessage message) {
    }

    public static void recall(BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        Placeholder.fail(callback);
    }

    public static void delete(BroadcastMessage message, boolean localOnly, ResultCallback<BroadcastMessage> callback) {
        Placeholder.fail(callback);
    }

    static void onPush(String type, JsonObject data) {
    }

    public void addObserver(MessageObserverHolder holder) {
    }

    public void setInitialCount(int count) {
    }

    public ConversationEntity getConversation() {
        return null;
    }

    public void loadLatest() {
    }

    public void loadAround(long index, int count) {
    }
}
