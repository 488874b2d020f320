package app.optional.im;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An open room: the loaded messages of one conversation in index order (those not yet sent at
 * the end), and the room's observers. The static members act on the room of a message's
 * conversation.
 */
public class MessageModel {
    final String conversationId;
    private final List<BroadcastMessage> messages = new ArrayList<>();
    private final Set<MessageObserverHolder> observers = new CopyOnWriteArraySet<>();
    private int initialCount = 20;
    /** a stopped room keeps its messages but tells no observer */
    boolean stopped;
    /** the room loaded a page from the server */
    boolean loaded;

    MessageModel(String conversationId) {
        this.conversationId = conversationId;
    }

    /** Stores the message in its room only. */
    public static void add(final BroadcastMessage message, final ResultCallback<BroadcastMessage> callback) {
        final MessageModel room = MessageModelManager.getModel(message.conversationId);
        AsyncTaskRunner.runOnMain(() -> {
            if (room == null) {
                callback.onFailure(new ImError(-1001, "conversation not found"));
                return;
            }
            room.put(message);
            callback.onSuccess(message);
        });
    }

    /** Sends the message; its room shows it while sending, then as the server numbered it. */
    public static void send(final BroadcastMessage message, final ResultCallback<BroadcastMessage> callback) {
        if (unknown(message, callback)) {
            return;
        }
        update(message);
        Map<String, Object> body = ConversationRequest.body(message.conversationId);
        body.put("message", message);
        body.put("needShark", ImSessionState.isNeedShark);
        ImHttp.post("message/send", body, BroadcastMessage.class, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage sent) {
                update(sent);
                callback.onSuccess(sent);
            }

            @Override
            public void onFailure(ImError error) {
                message.setMsgStatus(BroadcastMessage.STATUS_FAILED);
                update(message);
                callback.onFailure(error);
            }
        });
    }

    public static void update(BroadcastMessage message) {
        MessageModel room = MessageModelManager.getModel(message.conversationId);
        if (room != null) {
            room.put(message);
        }
    }

    public static void recall(BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        onMessage("message/recall", message, callback);
    }

    /** Deletes the message for the current user; with localOnly, only from its room. */
    public static void delete(final BroadcastMessage message, boolean localOnly, final ResultCallback<BroadcastMessage> callback) {
        if (localOnly) {
            AsyncTaskRunner.runOnMain(() -> {
                take(message, true);
                callback.onSuccess(message);
            });
        } else {
            onMessage("message/delete", message, callback);
        }
    }

    /** Recalls or deletes the message on the server; its room takes the answer. */
    private static void onMessage(final String path, BroadcastMessage message, final ResultCallback<BroadcastMessage> callback) {
        if (unknown(message, callback)) {
            return;
        }
        Map<String, Object> body = ConversationRequest.body(message.conversationId);
        body.put("uuid", message.uuid);
        ImHttp.post(path, body, BroadcastMessage.class, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage data) {
                take(data, path.equals("message/delete"));
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }

    /** A message that neither its room nor the server knows (null) fails with -1002. */
    private static boolean unknown(BroadcastMessage message, ResultCallback<BroadcastMessage> callback) {
        if (message == null) {
            callback.onFailure(new ImError(-1002, "message not found"));
        }
        return message == null;
    }

    /** A new, recalled or deleted message, pushed or pulled, for the room that is open. */
    static void onPush(String type, JsonObject data) {
        take(ImHttp.GSON.fromJson(data, BroadcastMessage.class), type.equals("message_delete"));
    }

    /** Puts the message into its open room, or takes it out when it was deleted. */
    private static void take(BroadcastMessage message, boolean deleted) {
        MessageModel room = MessageModelManager.peek(message.conversationId);
        if (room == null) {
            return;
        }
        if (deleted) {
            room.remove(message.uuid);
        } else {
            room.put(message);
        }
    }

    public void addObserver(MessageObserverHolder holder) {
        observers.add(holder);
    }

    public void setInitialCount(int count) {
        initialCount = count;
    }

    public ConversationEntity getConversation() {
        return ConversationManager.getInstance().getConversation(conversationId);
    }

    public void loadLatest() {
        load("latest", 0, initialCount);
    }

    /** The messages around the index, count on each side of it. */
    public void loadAround(long index, int count) {
        load("around", index, count);
    }

    /** One page before the first loaded message, or the latest when none is loaded. */
    void loadOlder(int count) {
        List<BroadcastMessage> list = messages();
        load(list.isEmpty() ? "latest" : "older", list.isEmpty() ? 0 : list.get(0).index, count);
    }

    /** One page after the last message the server numbered. */
    void loadNewer(int count) {
        long last = 0;
        for (BroadcastMessage message : messages()) {
            last = Math.max(last, message.index);
        }
        load("newer", last, count);
    }

    private void load(String direction, long anchor, int count) {
        Map<String, Object> body = ConversationRequest.body(conversationId);
        body.put("direction", direction);
        body.put("anchor", anchor);
        body.put("count", count);
        ImHttp.post("message/page", body, BroadcastPageData.class, new ResultCallback<BroadcastPageData>() {
            @Override
            public void onSuccess(BroadcastPageData page) {
                loaded = true;
                for (BroadcastMessage message : page.messageList) {
                    insert(message);
                }
                notifyObservers();
            }

            @Override
            public void onFailure(ImError error) {
                ImLogger.warn("load " + direction + " failed, cid:" + conversationId + ", code:" + error.code);
            }
        });
    }

    /** Older messages than the first loaded one are on the server. */
    boolean hasOlder() {
        List<BroadcastMessage> list = messages();
        return list.isEmpty() ? !loaded : list.get(0).index > 1;
    }

    synchronized List<BroadcastMessage> messages() {
        return new ArrayList<>(messages);
    }

    synchronized void clear() {
        messages.clear();
        notifyObservers();
    }

    synchronized void put(BroadcastMessage message) {
        insert(message);
        notifyObservers();
    }

    /** Puts the message in its place by index, in place of the one with its uuid. */
    private synchronized void insert(BroadcastMessage message) {
        messages.remove(message);
        int at = messages.size();
        while (message.index > 0 && at > 0 && (messages.get(at - 1).index == 0 || messages.get(at - 1).index > message.index)) {
            at--;
        }
        messages.add(at, message);
    }

    private synchronized void remove(String uuid) {
        BroadcastMessage key = new BroadcastMessage();
        key.uuid = uuid;
        if (messages.remove(key)) {
            notifyObservers();
        }
    }

    void notifyObservers() {
        if (!stopped) {
            AsyncTaskRunner.runOnMain(() -> {
                for (MessageObserverHolder holder : observers) {
                    holder.notifyChanged();
                }
            });
        }
    }
}
