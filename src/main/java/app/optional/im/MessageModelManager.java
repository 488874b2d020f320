package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open rooms, one per conversation; lists run in index order, newest first when the session
 * reverses the order.
 */
public final class MessageModelManager {
    private static final Map<String, MessageModel> ROOMS = Collections.synchronizedMap(new HashMap<>());

    private MessageModelManager() {
    }

    /** The conversation's room, opened when the conversation is stored; null when it is not. */
    public static MessageModel getModel(String conversationId) {
        if (ConversationManager.getInstance().getConversation(conversationId) == null) {
            return null;
        }
        synchronized (ROOMS) {
            MessageModel room = ROOMS.get(conversationId);
            if (room == null) {
                room = new MessageModel(conversationId);
                ROOMS.put(conversationId, room);
            }
            return room;
        }
    }

    /** The conversation's room when it is open. */
    static MessageModel peek(String conversationId) {
        return conversationId == null ? null : ROOMS.get(conversationId);
    }

    /** Closes the room: its observers and messages go. */
    public static void exitRoom(String conversationId) {
        ROOMS.remove(conversationId);
    }

    public static void resumeRoom(String conversationId) {
        MessageModel room = peek(conversationId);
        if (room != null) {
            room.stopped = false;
            room.notifyObservers();
        }
    }

    public static void stopRoom(String conversationId) {
        MessageModel room = peek(conversationId);
        if (room != null) {
            room.stopped = true;
        }
    }

    public static List<IMMessage> getMessageList(String conversationId) {
        return ModelConverter.toIMMessages(getCachedMessages(conversationId));
    }

    /** The room's messages in the session's order; null when the room is not open. */
    public static List<BroadcastMessage> getCachedMessages(String conversationId) {
        MessageModel room = peek(conversationId);
        if (room == null) {
            return null;
        }
        List<BroadcastMessage> messages = room.messages();
        if (ImSessionState.reverseMessageOrder) {
            Collections.reverse(messages);
        }
        return messages;
    }

    /** @return 0 when a page of older messages is asked for; -1001 when the room is not open */
    public static int loadOlder(String conversationId) {
        MessageModel room = peek(conversationId);
        if (room == null) {
            return -1001;
        }
        room.loadOlder(ImSessionState.messageCountPerPage);
        return 0;
    }

    /** @return 0 when a page of newer messages is asked for; -1001 when the room is not open */
    public static int loadNewer(String conversationId) {
        MessageModel room = peek(conversationId);
        if (room == null) {
            return -1001;
        }
        room.loadNewer(ImSessionState.messageCountPerPage);
        return 0;
    }

    /** The message from its room, else from the server; onSuccess(null) when there is none. */
    public static void loadMessage(String conversationId, String uuid, final ResultCallback<BroadcastMessage> callback) {
        final BroadcastMessage local = findMessage(conversationId, uuid);
        if (local != null) {
            AsyncTaskRunner.runOnMain(() -> callback.onSuccess(local));
            return;
        }
        Map<String, Object> body = ConversationRequest.body(conversationId);
        body.put("uuid", uuid);
        ImHttp.post("message/get", body, BroadcastMessage.class, callback);
    }

    public static BroadcastMessage findMessage(String conversationId, String uuid) {
        List<BroadcastMessage> messages = getCachedMessages(conversationId);
        int at = messages == null ? -1 : positionOf(messages, uuid);
        return at < 0 ? null : messages.get(at);
    }

    public static int positionOf(String conversationId, String uuid) {
        List<BroadcastMessage> messages = getCachedMessages(conversationId);
        return messages == null ? -1 : positionOf(messages, uuid);
    }

    private static int positionOf(List<BroadcastMessage> messages, String uuid) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).uuid.equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    public static void clear() {
        ROOMS.clear();
    }

    static void clearMessages(String conversationId) {
        MessageModel room = peek(conversationId);
        if (room != null) {
            room.clear();
        }
    }
}
