package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.ttgame.module.im.api.listener.BroadcastMsgReceiver;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The broadcast settings, and one {@link BroadcastModel} per conversation id that polls for its
 * receivers and hands them the pushed messages.
 */
public final class BroadcastConfig {
    private static final BroadcastConfig INSTANCE = new BroadcastConfig();

    /** seconds that pushed messages are gathered before delivery; 0 delivers each at once */
    public static long throttleDelay;
    /** seconds between polls while the socket is connected */
    public static long pollingInterval = 10;
    /** seconds between polls while the socket is down */
    public static long pollingIntervalWhenWsDisconnected = 3;
    /** messages asked for per poll */
    public static long pollingLimit = 20;

    public final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, BroadcastModel> models = new ConcurrentHashMap<>();

    public static BroadcastConfig getInstance() {
        return INSTANCE;
    }

    /** The cursor of a page that starts at the message: its index. */
    public static long computeCursor(BroadcastMessage message) {
        return message.getIndex();
    }

    /** At logout: every model released and dropped, the stored cursors forgotten. */
    public void clear() {
        for (BroadcastModel model : models.values()) {
            model.release();
        }
        models.clear();
        BroadcastCursorStore.getInstance().clear();
    }

    /**
     * A fetched page, as the page of the conversation it was fetched for: conversationId is that id.
     * The cursor is merged by the fetch itself (isAutoMerge). Null stays null.
     */
    public BroadcastPageData mergePage(String conversationId, BroadcastPageData page) {
        if (page != null) {
            page.conversationId = conversationId;
        }
        return page;
    }

    /**
     * Adds the receiver to the conversation's model, created with that inbox. With poll, the
     * model polls from the cursor stored for the conversation, else from its own.
     */
    public void startReceive(int inbox, String conversationId, BroadcastMsgReceiver receiver, boolean poll) {
        BroadcastModel model = models.get(conversationId);
        if (model == null) {
            model = new BroadcastModel(conversationId, inbox);
            models.put(conversationId, model);
        }
        model.addReceiver(receiver);
        if (poll) {
            resume(model, BroadcastCursorStore.getInstance().get(ImUtils.toLongId(conversationId)));
        }
    }

    /** Removes the receiver; the model is released (kept with its cursor) when no receiver is left. */
    public void stopReceive(String conversationId, BroadcastMsgReceiver receiver) {
        BroadcastModel model = models.get(conversationId);
        if (model != null) {
            model.removeReceiver(receiver);
            if (!model.hasReceivers()) {
                model.release();
            }
        }
    }

    public void exitRoom(String conversationId) {
        BroadcastModel model = models.remove(conversationId);
        if (model != null) {
            model.release();
        }
    }

    /** Polls again: fromLast from the model's own cursor, else from the stored one (when there is one). */
    public void resumeRoom(String conversationId, boolean fromLast) {
        BroadcastModel model = models.get(conversationId);
        if (model != null) {
            resume(model, fromLast ? model.getCursor()
                    : BroadcastCursorStore.getInstance().get(ImUtils.toLongId(conversationId)));
        }
    }

    /** A cursor of -1 keeps the model's own. */
    private static void resume(BroadcastModel model, long cursor) {
        if (cursor >= 0) {
            model.setCursor(cursor);
        }
        model.resume(cursor);
    }

    public void pauseRoom(String conversationId) {
        BroadcastModel model = models.get(conversationId);
        if (model != null) {
            model.pause();
        }
    }

    /**
     * A pushed frame: "broadcast" (a message) goes to its conversation's model as a one-message page,
     * "broadcast_delete" ({conversationId, uuid, index}) to its deleteBroadcastMsg. Without a model it
     * is dropped.
     */
    void onPush(String type, JsonObject data) {
        BroadcastModel model = models.get(data.get("conversationId").getAsString());
        if (model == null) {
            ImLogger.info("onPush, no model for " + type);
        } else if ("broadcast".equals(type)) {
            BroadcastMessage message = ImHttp.GSON.fromJson(data, BroadcastMessage.class);
            BroadcastPageData page = new BroadcastPageData();
            page.conversationId = message.conversationId;
            page.messageList = new ArrayList<>(Collections.singletonList(message));
            page.cursor = computeCursor(message);
            page.nextCursor = page.cursor + 1;
            model.receiveMsg(page);
        } else {
            model.deleteBroadcastMsg(data.get("uuid").getAsString(), data.get("index").getAsLong());
        }
    }
}
