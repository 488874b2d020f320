// Part of the IM server stand-in (see ImServer): conversations with their members, roles, names,
// info, ext, each member's mute and read index, and their messages. Each change is pushed to the
// members it concerns as a "conversation" event with that member's view.
package imserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Conversations {
    static final int ROLE_OWNER = 1;
    static final int ROLE_MEMBER = 2;

    private final ImServer server;
    private final Map<Long, Conv> conversations = new LinkedHashMap<>();
    private long nextShortId = 1000;
    private long lastUpdate;

    static class Member {
        long uid;
        int role;
        String alias;
        String conversationId;
    }

    static class Msg {
        JsonObject json;
        final Set<Long> hiddenFor = new HashSet<>();

        long index() {
            return json.get("index").getAsLong();
        }
    }

    static class Conv {
        long shortId;
        int type;
        int inbox;
        String bizIdentity;
        long owner;
        String name = "";
        String desc = "";
        String icon = "";
        String notice = "";
        Map<String, String> coreExt = new HashMap<>();
        Map<String, String> settingExt = new HashMap<>();
        boolean dissolved;
        long updatedAt;
        final Map<Long, Member> members = new LinkedHashMap<>();
        /** everyone who was ever a member: they keep seeing it, as no longer a member */
        final Set<Long> everMembers = new HashSet<>();
        final Set<Long> deletedBy = new HashSet<>();
        final Set<Long> muted = new HashSet<>();
        final Map<Long, Long> readIndex = new HashMap<>();
        final List<Msg> messages = new ArrayList<>();
    }

    Conversations(ImServer server) {
        this.server = server;
        server.route("conversation/create", this::create);
        server.route("conversation/get", (uid, body) -> view(member(uid, body), uid));
        server.route("conversation/list", this::list);
        server.route("conversation/check", (uid, body) -> {
            Conv c = conversations.get(body.get("shortId").getAsLong());
            return java.util.Collections.singletonMap("valid", c != null && c.members.containsKey(uid));
        });
        server.route("conversation/set", this::set);
        server.route("conversation/read", (uid, body) -> {
            Conv c = member(uid, body);
            c.readIndex.put(uid, Math.min(body.get("index").getAsLong(), c.messages.size()));
            changed(c, Set.of(uid));
            return view(c, uid);
        });
        server.route("conversation/delete", (uid, body) -> {
            conv(body).deletedBy.add(uid);
            return new JsonObject();
        });
        server.route("conversation/leave", (uid, body) -> {
            Conv c = member(uid, body);
            c.members.remove(uid);
            changed(c, with(c, uid));
            return view(c, uid);
        });
        server.route("conversation/dissolve", (uid, body) -> {
            Conv c = member(uid, body);
            if (c.owner != uid) {
                throw new ImServer.Fail(ImServer.CODE_FORBIDDEN, "only the owner dissolves");
            }
            c.dissolved = true;
            changed(c, with(c));
            return view(c, uid);
        });
        server.route("member/add", (uid, body) -> addMembers(member(uid, body), uid, body.getAsJsonArray("uids"), ROLE_MEMBER));
        server.route("member/join", (uid, body) -> {
            Conv c = conv(body);
            if (c.dissolved || c.type != 2) {
                throw new ImServer.Fail(ImServer.CODE_FORBIDDEN, "not a group to join");
            }
            return addMembers(c, uid, body.getAsJsonArray("uids"), body.get("role").getAsInt());
        });
        server.route("member/remove", (uid, body) -> {
            Conv c = member(uid, body);
            List<Member> removed = new ArrayList<>();
            Set<Long> to = with(c);
            for (JsonElement id : body.getAsJsonArray("uids")) {
                Member m = c.members.remove(id.getAsLong());
                if (m != null) {
                    removed.add(m);
                }
            }
            changed(c, to);
            return removed;
        });
        server.route("member/role", (uid, body) -> setMember(member(uid, body), body, "role"));
        server.route("member/name", (uid, body) -> setMember(member(uid, body), body, "alias"));
        server.route("member/list", (uid, body) -> new ArrayList<>(member(uid, body).members.values()));
        server.route("message/send", this::send);
        server.route("message/page", this::page);
        server.route("message/get", (uid, body) -> {
            Msg m = find(member(uid, body), body);
            return m == null || m.hiddenFor.contains(uid) ? null : m.json;
        });
        server.route("message/recall", (uid, body) -> {
            Conv c = member(uid, body);
            Msg m = found(c, body);
            if (m.json.get("sender").getAsLong() != uid) {
                throw new ImServer.Fail(ImServer.CODE_FORBIDDEN, "only the sender recalls");
            }
            m.json.addProperty("recalled", true);
            m.json.addProperty("content", "");
            return event(c, m, "message_recall", with(c));
        });
        server.route("message/delete", (uid, body) -> {
            Conv c = member(uid, body);
            Msg m = found(c, body);
            m.hiddenFor.add(uid);
            return event(c, m, "message_delete", Set.of(uid));
        });
    }

    /** Numbers the message as the conversation's next one and sends it to the members. */
    private synchronized Object send(long uid, JsonObject body) throws ImServer.Fail {
        Conv c = member(uid, body);
        if (c.dissolved) {
            throw new ImServer.Fail(ImServer.CODE_FORBIDDEN, "dissolved");
        }
        Msg m = new Msg();
        m.json = body.getAsJsonObject("message").deepCopy();
        m.json.addProperty("index", c.messages.size() + 1);
        m.json.addProperty("sender", uid);
        m.json.addProperty("status", 2);
        m.json.addProperty("needShark", body.get("needShark").getAsBoolean());
        c.messages.add(m);
        return event(c, m, "message", with(c));
    }

    /** Pushes the message event and the new view to the users, and answers the message. */
    private synchronized JsonObject event(Conv c, Msg m, String type, Set<Long> to) {
        for (long uid : to) {
            server.push(uid, c.inbox, type, m.json);
        }
        changed(c, to);
        return m.json;
    }

    /**
     * {shortId, direction, anchor, count}: of the messages the user sees, the latest count, the
     * count before or after the anchor index, or count on each side of it ("around").
     */
    private synchronized Object page(long uid, JsonObject body) throws ImServer.Fail {
        Conv c = member(uid, body);
        String direction = body.get("direction").getAsString();
        long anchor = body.get("anchor").getAsLong();
        int count = body.get("count").getAsInt();
        List<JsonObject> before = new ArrayList<>();
        List<JsonObject> after = new ArrayList<>();
        for (Msg m : c.messages) {
            if (!m.hiddenFor.contains(uid)) {
                boolean older = direction.equals("latest") || m.index() < anchor || direction.equals("around") && m.index() == anchor;
                (older ? before : after).add(m.json);
            }
        }
        List<JsonObject> result = new ArrayList<>(before.subList(Math.max(0, before.size() - count), before.size()));
        if (!direction.equals("older") && !direction.equals("latest")) {
            result.addAll(after.subList(0, Math.min(count, after.size())));
        }
        JsonObject page = new JsonObject();
        page.addProperty("conversationId", String.valueOf(c.shortId));
        page.add("messageList", server.gson.toJsonTree(result));
        return page;
    }

    private Msg find(Conv c, JsonObject body) {
        for (Msg m : c.messages) {
            if (m.json.get("uuid").getAsString().equals(body.get("uuid").getAsString())) {
                return m;
            }
        }
        return null;
    }

    private Msg found(Conv c, JsonObject body) throws ImServer.Fail {
        Msg m = find(c, body);
        if (m == null) {
            throw new ImServer.Fail(ImServer.CODE_NOT_FOUND, "no such message");
        }
        return m;
    }

    /** The members of a stored conversation, -1 when no conversation has that short id. */
    public synchronized int memberCount(long shortId) {
        Conv c = conversations.get(shortId);
        return c == null ? -1 : c.members.size();
    }

    private synchronized Object create(long uid, JsonObject body) {
        int inbox = body.get("inbox").getAsInt();
        String bizIdentity = body.has("bizIdentity") ? body.get("bizIdentity").getAsString() : "";
        for (Conv c : conversations.values()) {
            if (!bizIdentity.isEmpty() && c.inbox == inbox && bizIdentity.equals(c.bizIdentity)) {
                return view(c, uid);
            }
        }
        Conv c = new Conv();
        c.shortId = ++nextShortId;
        c.type = body.get("type").getAsInt();
        c.inbox = inbox;
        c.bizIdentity = bizIdentity;
        c.owner = uid;
        if (body.has("ext")) {
            c.coreExt = server.gson.fromJson(body.get("ext"), c.coreExt.getClass());
        }
        conversations.put(c.shortId, c);
        JsonArray members = body.getAsJsonArray("members");
        members.add(uid);
        addMembers(c, uid, members, ROLE_MEMBER);
        c.members.get(uid).role = ROLE_OWNER;
        return view(c, uid);
    }

    private synchronized Object list(long uid, JsonObject body) {
        List<JsonObject> views = new ArrayList<>();
        for (Conv c : conversations.values()) {
            if (c.inbox == body.get("inbox").getAsInt() && c.everMembers.contains(uid) && !c.deletedBy.contains(uid)) {
                views.add(view(c, uid));
            }
        }
        return views;
    }

    private synchronized Object set(long uid, JsonObject body) throws ImServer.Fail {
        Conv c = member(uid, body);
        if (body.has("mute")) {
            if (body.get("mute").getAsBoolean()) {
                c.muted.add(uid);
            } else {
                c.muted.remove(uid);
            }
            changed(c, Set.of(uid));
            return view(c, uid);
        }
        c.name = body.has("name") ? body.get("name").getAsString() : c.name;
        c.desc = body.has("desc") ? body.get("desc").getAsString() : c.desc;
        c.icon = body.has("icon") ? body.get("icon").getAsString() : c.icon;
        c.notice = body.has("notice") ? body.get("notice").getAsString() : c.notice;
        c.coreExt = body.has("coreExt") ? server.gson.fromJson(body.get("coreExt"), c.coreExt.getClass()) : c.coreExt;
        c.settingExt = body.has("settingExt") ? server.gson.fromJson(body.get("settingExt"), c.settingExt.getClass()) : c.settingExt;
        changed(c, with(c));
        return view(c, uid);
    }

    /**
     * Adds the users as members. A user added to a group by someone else is told so by an
     * "added_to_group" event and fetches the group itself; everyone else gets the new view.
     */
    private synchronized List<Member> addMembers(Conv c, long caller, JsonArray uids, int role) {
        List<Member> added = new ArrayList<>();
        for (JsonElement id : uids) {
            long uid = id.getAsLong();
            if (!c.members.containsKey(uid)) {
                Member m = new Member();
                m.uid = uid;
                m.role = role;
                m.conversationId = String.valueOf(c.shortId);
                c.members.put(uid, m);
                c.everMembers.add(uid);
                c.deletedBy.remove(uid);
                added.add(m);
            }
        }
        Set<Long> to = with(c);
        for (Member m : added) {
            if (c.type == 2 && m.uid != caller) {
                to.remove(m.uid);
                server.push(m.uid, c.inbox, "added_to_group", java.util.Collections.singletonMap("conversationId", m.conversationId));
            }
        }
        changed(c, to);
        return added;
    }

    private synchronized Member setMember(Conv c, JsonObject body, String field) throws ImServer.Fail {
        Member m = c.members.get(body.get("uid").getAsLong());
        if (m == null) {
            throw new ImServer.Fail(ImServer.CODE_NOT_FOUND, "no such member");
        }
        if (field.equals("role")) {
            m.role = body.get("role").getAsInt();
        } else {
            m.alias = body.get("alias").getAsString();
        }
        changed(c, with(c));
        return m;
    }

    synchronized Conv conv(JsonObject body) throws ImServer.Fail {
        Conv c = conversations.get(body.get("shortId").getAsLong());
        if (c == null) {
            throw new ImServer.Fail(ImServer.CODE_NOT_FOUND, "no such conversation");
        }
        return c;
    }

    /** The conversation of the body's shortId, when the caller is one of its members. */
    synchronized Conv member(long uid, JsonObject body) throws ImServer.Fail {
        Conv c = conv(body);
        if (!c.members.containsKey(uid)) {
            throw new ImServer.Fail(ImServer.CODE_FORBIDDEN, "not a member");
        }
        return c;
    }

    /** The conversation's members and the given others. */
    static Set<Long> with(Conv c, long... others) {
        Set<Long> uids = new HashSet<>(c.members.keySet());
        for (long uid : others) {
            uids.add(uid);
        }
        return uids;
    }

    /** Marks the conversation changed and pushes their view to the given users. */
    synchronized void changed(Conv c, Set<Long> to) {
        c.updatedAt = lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1);
        for (long uid : to) {
            server.push(uid, c.inbox, "conversation", view(c, uid));
        }
    }

    /** The conversation as the user sees it, with the fields of the client's conversation. */
    synchronized JsonObject view(Conv c, long uid) {
        JsonObject v = new JsonObject();
        v.addProperty("conversationId", String.valueOf(c.shortId));
        v.addProperty("conversationShortId", c.shortId);
        v.addProperty("conversationType", c.type);
        v.addProperty("inboxType", c.inbox);
        v.addProperty("bizIdentity", c.bizIdentity);
        v.addProperty("owner", c.owner);
        v.addProperty("name", c.name);
        v.addProperty("desc", c.desc);
        v.addProperty("icon", c.icon);
        v.addProperty("notice", c.notice);
        v.add("coreExt", server.gson.toJsonTree(c.coreExt));
        v.add("settingExt", server.gson.toJsonTree(c.settingExt));
        v.addProperty("mute", c.muted.contains(uid));
        long read = c.readIndex.getOrDefault(uid, 0L);
        long unread = 0;
        Msg last = null;
        for (Msg m : c.messages) {
            if (!m.hiddenFor.contains(uid)) {
                last = m;
                unread += m.index() > read && m.json.get("sender").getAsLong() != uid ? 1 : 0;
            }
        }
        v.addProperty("unreadCount", unread);
        v.addProperty("readIndex", read);
        v.addProperty("lastMessageIndex", c.messages.size());
        v.addProperty("membersCount", c.members.size());
        if (last != null) {
            v.add("lastMessage", last.json);
        }
        v.addProperty("dissolved", c.dissolved);
        v.addProperty("isMember", c.members.containsKey(uid));
        v.addProperty("updatedAt", c.updatedAt);
        v.addProperty("hasMore", last != null);
        return v;
    }
}
