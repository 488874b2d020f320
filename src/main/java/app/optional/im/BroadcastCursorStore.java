package app.optional.im;

import java.util.List;

public final class BroadcastCursorStore {
    private static final BroadcastCursorStore INSTANCE = new BroadcastCursorStore();

    public static long limit;

    public static BroadcastCursorStore getInstance() {
        return INSTANCE;
    }

    public void put(long shortId, long cursor) {
    }

    public static void send(int inbox, BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        Placeholder.fail(callback);
    }

    public static void fetch(int inbox, long shortId, long cursor, long limit, boolean isAutoMerge, ResultCallback<BroadcastPageData> callback) {
        Placeholder.fail(callback);
    }

    public static void queryUserCount(int inbox, List<ConversationEntity> conversations, ResultCallback<List<ConversationEntity>> callback) {
        Placeholder.fail(callback);
    }
}
