// Part of the IM server stand-in (see ImServer): broadcast conversations' messages, numbered per short
// id from 1, paged by cursor and pushed to every connected client, and the users of each conversation.
package imserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Broadcasts {
    static final int STATUS_SENT = 2;
    private final ImServer server;
    /** per short id, the message of index i at position i - 1; null once deleted */
    private final Map<Long, List<JsonObject>> messages = new HashMap<>();
    /** per short id, the users who sent to it or fetched from it */
    private final Map<Long, Set<Long>> users = new HashMap<>();

    Broadcasts(ImServer server) {
        this.server = server;
        server.route("broadcast/send", this::send);
        server.route("broadcast/fetch", this::fetch);
        server.route("broadcast/user_count", this::userCount);
    }

    /** The conversation's messages; the uid counts as one of its users. */
    private List<JsonObject> use(long shortId, long uid) {
        users.computeIfAbsent(shortId, k -> new HashSet<>()).add(uid);
        return messages.computeIfAbsent(shortId, k -> new ArrayList<>());
    }

    /** {inbox, isNeedShark, message}: stored with the next index and the caller as sender, pushed, answered. */
    private synchronized Object send(long uid, JsonObject body) {
        JsonObject message = body.getAsJsonObject("message");
        long shortId = message.get("conversationShortId").getAsLong();
        List<JsonObject> list = use(shortId, uid);
        message.addProperty("conversationId", String.valueOf(shortId));
        message.addProperty("index", list.size() + 1);
        message.addProperty("sender", uid);
        message.addProperty("status", STATUS_SENT);
        list.add(message);
        server.pushAll("broadcast", message);
        return message;
    }

    /** {inbox, shortId, cursor, limit}: at most limit messages from index cursor on, and the next cursor. */
    private synchronized Object fetch(long uid, JsonObject body) {
        long shortId = body.get("shortId").getAsLong();
        long cursor = body.get("cursor").getAsLong();
        long next = cursor;
        List<JsonObject> list = use(shortId, uid);
        JsonArray page = new JsonArray();
        for (long i = Math.max(cursor, 1); i <= list.size() && page.size() < body.get("limit").getAsLong(); i++) {
            if (list.get((int) i - 1) != null) {
                page.add(list.get((int) i - 1));
                next = i + 1;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("conversationId", String.valueOf(shortId));
        data.add("messageList", page);
        data.addProperty("cursor", cursor);
        data.addProperty("nextCursor", next);
        return data;
    }

    /** {inbox, shortIds}: per short id, in order, the members of a stored conversation, else the broadcast's users. */
    private synchronized Object userCount(long uid, JsonObject body) {
        List<Integer> counts = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray("shortIds")) {
            int members = server.conversations.memberCount(id.getAsLong());
            counts.add(members >= 0 ? members : users.getOrDefault(id.getAsLong(), new HashSet<>()).size());
        }
        return counts;
    }

    /** Deletes a message on the server's side and pushes {conversationId, uuid, index} to every client. */
    public synchronized void delete(long shortId, long index) {
        JsonObject message = messages.get(shortId).set((int) index - 1, null);
        JsonObject data = new JsonObject();
        data.addProperty("conversationId", String.valueOf(shortId));
        data.addProperty("uuid", message.get("uuid").getAsString());
        data.addProperty("index", index);
        server.pushAll("broadcast_delete", data);
    }
}
