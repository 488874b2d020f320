package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.ttgame.module.im.api.listener.BroadcastMsgReceiver;
import com.google.gson.JsonObject;

public final class BroadcastConfig {
    private static final BroadcastConfig INSTANCE = new BroadcastConfig();

    public static long throttleDelay;
    public static long pollingInterval = 10;
    public static long pollingIntervalWhenWsDisconnected = 3;
    public static long pollingLimit = 20;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static BroadcastConfig getInstance() {
        return INSTANCE;
    }

    public static long computeCursor(BroadcastMessage message) {
        return message.getIndex();
    }

    public void clear() {
    }

    public BroadcastPageData mergePage(String conversationId, BroadcastPageData page) {
        return page;
    }

    public void startReceive(int inbox, String conversationId, BroadcastMsgReceiver receiver, boolean poll) {
    }

    public void stopReceive(String conversationId, BroadcastMsgReceiver receiver) {
    }

    public void exitRoom(String conversationId) {
    }

    public void resumeRoom(String conversationId, boolean fromLast) {
    }

    public void pauseRoom(String conversationId) {
    }

    void onPush(String type, JsonObject data) {
    }
}
