package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.List;

public final class MessageModelManager {
    public static MessageModel getModel(String conversationId) {
        return null;
    }

    public static void exitRoom(String conversationId) {
    }

    public static void resumeRoom(String conversationId) {
    }

    public static void stopRoom(String conversationId) {
    }

    public static List<IMMessage> getMessageList(String conversationId) {
        return null;
    }

    public static List<BroadcastMessage> getCachedMessages(String conversationId) {
        return null;
    }

    public static int loadOlder(String conversationId) {
        return -9999;
    }

    public static int loadNewer(String conversationId) {
        return -9999;
    }

    public static void loadMessage(String conversationId, String uuid, ResultCallback<BroadcastMessage> callback) {
        Placeholder.fail(callback);
    }

    public static BroadcastMessage findMessage(String conversationId, String uuid) {
        return null;
    }

    public static int positionOf(String conversationId, String uuid) {
        return -1;
    }

    public static void clear() {
    }

    static void clearMessages(String conversationId) {
    }
}
