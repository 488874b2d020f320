package app.optional.im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The broadcast requests to the server, and per short id the cursor that a room starts or resumes
 * from: set by setBroadcastInnerCursor, moved on by fetches that auto-merge.
 */
public final class BroadcastCursorStore {
    private static final BroadcastCursorStore INSTANCE = new BroadcastCursorStore();

    /** the limit of the last broadcastRecvNewMessage */
    public static long limit;

    private final Map<Long, Long> cursors = new ConcurrentHashMap<>();

    public static BroadcastCursorStore getInstance() {
        return INSTANCE;
    }

    public void put(long shortId, long cursor) {
        cursors.put(shortId, cursor);
    }

    /** @return the stored cursor, -1 when none */
    public long get(long shortId) {
        Long cursor = cursors.get(shortId);
        return cursor == null ? -1 : cursor;
    }

    void clear() {
        cursors.clear();
    }

    /** Sends the message; the callback gets the message as the server stored it (index, sender, status). */
    public static void send(int inbox, BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        message.setMsgStatus(BroadcastMessage.STATUS_SENDING);
        Map<String, Object> body = new HashMap<>();
        body.put("inbox", inbox);
        body.put("isNeedShark", ImSessionState.isNeedShark);
        body.put("message", message);
        ImHttp.post("broadcast/send", body, BroadcastMessage.class, callback);
    }

    /**
     * One page: at most limit messages from the cursor on. With isAutoMerge the page's nextCursor
     * becomes the stored cursor of the short id when it lies further on.
     */
    public static void fetch(int inbox, final long shortId, long cursor, long limit, final boolean isAutoMerge,
                             final ResultCallback<BroadcastPageData> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("inbox", inbox);
        body.put("shortId", shortId);
        body.put("cursor", cursor);
        body.put("limit", limit);
        ImHttp.post("broadcast/fetch", body, BroadcastPageData.class, new ResultCallback<BroadcastPageData>() {
            @Override
            public void onSuccess(BroadcastPageData page) {
                if (isAutoMerge && page.nextCursor > INSTANCE.get(shortId)) {
                    INSTANCE.put(shortId, page.nextCursor);
                }
                callback.onSuccess(page);
            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }

    /** One request for the conversations' user counts; the callback gets them filled in, in input order. */
    public static void queryUserCount(int inbox, final List<ConversationEntity> conversations,
                                      final ResultCallback<List<ConversationEntity>> callback) {
        List<Long> shortIds = new ArrayList<>();
        for (ConversationEntity conversation : conversations) {
            shortIds.add(conversation.conversationShortId);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("inbox", inbox);
        body.put("shortIds", shortIds);
        ImHttp.post("broadcast/user_count", body, long[].class, new ResultCallback<long[]>() {
            @Override
            public void onSuccess(long[] counts) {
                for (int i = 0; i < counts.length; i++) {
                    conversations.get(i).userCount = counts[i];
                }
                callback.onSuccess(conversations);
            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }
}
