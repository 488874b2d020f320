/*
 * Builds each user request as a map and posts it through ImHttp along with the type the reply
 * should take. Every body starts from body with the inbox, and page adds paging. The overloads
 * with conversation fields pass the map through in before posting.
 */
package app.optional.im;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user requests: profiles, and the caller's block lists per inbox and conversation. A form
 * without conversation info sends no conversation, which the server takes as the inbox's own list.
 */
public final class UserBlockApi {
    /**
     * Built once; the anonymous TypeToken keeps the List<Long> type, so replies parse as uids.
     */
    private static final Type UIDS = new TypeToken<List<Long>>() {
    }.getType();

    private UserBlockApi() {
    }

    /** A user's profile in inbox 0. */
    public static void fetchUserInfo(long uid, ResultCallback<UserInfoEntity> callback) {
        fetchUserInfo(0, uid, callback);
    }

    public static void fetchUserInfo(int inbox, long uid, ResultCallback<UserInfoEntity> callback) {
        // The body is {inbox, uid}, and the reply is read as a UserInfoEntity.
        ImHttp.post("user/info", body(inbox, "uid", uid), UserInfoEntity.class, callback);
    }

    /** The callback gets the uids that were not blocked before. */
    public static void block(int inbox, List<Long> uids, String conversationId, long shortId, int conversationType, ResultCallback<List<Long>> callback) {
        // Example: inbox 1, uids [5, 7], conversation c, short id 9 and type 2 send {inbox: 1,
        // uids: [5, 7], conversationId: c, shortId: 9, conversationType: 2}.
        ImHttp.post("user/block", in(body(inbox, "uids", uids), conversationId, shortId, conversationType), UIDS, callback);
    }

    public static void block(int inbox, List<Long> uids, int conversationType, ResultCallback<List<Long>> callback) {
        ImHttp.post("user/block", body(inbox, "uids", uids), UIDS, callback);
    }

    /** The callback gets the uids that were blocked before. */
    public static void unblock(int inbox, List<Long> uids, String conversationId, long shortId, int conversationType, ResultCallback<List<Long>> callback) {
        ImHttp.post("user/unblock", in(body(inbox, "uids", uids), conversationId, shortId, conversationType), UIDS, callback);
    }

    public static void unblock(int inbox, List<Long> uids, int conversationType, ResultCallback<List<Long>> callback) {
        ImHttp.post("user/unblock", body(inbox, "uids", uids), UIDS, callback);
    }

    public static void fetchBlockStatus(int inbox, long uid, String conversationId, long shortId, int conversationType, ResultCallback<Boolean> callback) {
        // The reply is read as a single Boolean rather than an object.
        ImHttp.post("user/block_status", in(body(inbox, "uid", uid), conversationId, shortId, conversationType), Boolean.class, callback);
    }

    public static void fetchBlockStatus(int inbox, long uid, int conversationType, ResultCallback<Boolean> callback) {
        ImHttp.post("user/block_status", body(inbox, "uid", uid), Boolean.class, callback);
    }

    public static void fetchBlockList(int inbox, long offset, int count, String conversationId, long shortId, int conversationType,
                                      ResultCallback<BlockListEntity> callback) {
        // page sets inbox, offset and count first, then in adds the conversation to the same map.
        ImHttp.post("user/block_list", in(page(inbox, offset, count), conversationId, shortId, conversationType), BlockListEntity.class, callback);
    }

    public static void fetchBlockList(int inbox, long offset, int count, int conversationType, ResultCallback<BlockListEntity> callback) {
        ImHttp.post("user/block_list", page(inbox, offset, count), BlockListEntity.class, callback);
    }

    /**
     * A new map on each call, so the keys the helpers add never reach another request.
     */
    private static Map<String, Object> body(int inbox, String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put("inbox", inbox);
        body.put(key, value);
        return body;
    }

    /**
     * Example: inbox 0, offset 40 and count 20 give {inbox: 0, offset: 40, count: 20}.
     */
    private static Map<String, Object> page(int inbox, long offset, int count) {
        Map<String, Object> body = body(inbox, "offset", offset);
        body.put("count", count);
        return body;
    }

    /** Adds the conversation that scopes the request. */
    private static Map<String, Object> in(Map<String, Object> body, String conversationId, long shortId, int conversationType) {
        // Changes the map it is given and returns it, so it chains after body or page; any key
        // already present is replaced.
        body.put("conversationId", conversationId);
        body.put("shortId", shortId);
        body.put("conversationType", conversationType);
        return body;
    }
}
