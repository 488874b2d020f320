// Stand-in for the IM server's user requests: profiles from users.json, and each user's block lists
// per inbox and conversation (its short id, 0 for none), in memory. The HTTP server takes one
// request at a time, so the maps need no locks.
package imserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserRoutes {
    private final Map<Long, JsonObject> profiles = new HashMap<>();
    /** "uid/inbox/shortId" to the uids that user blocked there, in the order blocked */
    private final Map<String, Set<Long>> blocks = new HashMap<>();

    UserRoutes(ImServer server) {
        try (Reader in = new InputStreamReader(ImServer.class.getResourceAsStream("users.json"), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("users")) {
                JsonObject profile = element.getAsJsonObject();
                profile.add("userId", profile.remove("uid"));
                profiles.put(profile.get("userId").getAsLong(), profile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("user/info", (uid, body) -> profiles.get(known(body.get("uid").getAsLong())));
        server.route("user/block", (uid, body) -> change(uid, body, true));
        server.route("user/unblock", (uid, body) -> change(uid, body, false));
        server.route("user/block_status", (uid, body) -> blocked(uid, body).contains(known(body.get("uid").getAsLong())));
        server.route("user/block_list", this::page);
    }

    private long known(long uid) throws ImServer.Fail {
        if (!profiles.containsKey(uid)) {
            throw new ImServer.Fail(ImServer.CODE_NOT_FOUND, "no user " + uid);
        }
        return uid;
    }

    private Set<Long> blocked(long uid, JsonObject body) {
        long shortId = body.has("shortId") ? body.get("shortId").getAsLong() : 0;
        return blocks.computeIfAbsent(uid + "/" + body.get("inbox").getAsInt() + "/" + shortId, k -> new LinkedHashSet<>());
    }

    /** {inbox, uids, shortId?}: the uids whose state changed. */
    private List<Long> change(long uid, JsonObject body, boolean block) throws ImServer.Fail {
        Set<Long> list = blocked(uid, body);
        List<Long> uids = new ArrayList<>();
        for (JsonElement other : body.getAsJsonArray("uids")) {
            uids.add(known(other.getAsLong()));
        }
        uids.removeIf(other -> !(block ? list.add(other) : list.remove(other)));
        return uids;
    }

    /** {inbox, offset, count, shortId?}: one page of the list, the next offset and whether more follow. */
    private Object page(long uid, JsonObject body) {
        List<Long> all = new ArrayList<>(blocked(uid, body));
        int from = (int) Math.min(body.get("offset").getAsLong(), all.size());
        int to = Math.min(all.size(), from + body.get("count").getAsInt());
        Map<String, Object> data = new HashMap<>();
        data.put("uids", all.subList(from, to));
        data.put("nextOffset", to);
        data.put("hasMore", to < all.size());
        return data;
    }
}
