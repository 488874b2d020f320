package app.optional.im;

import java.util.List;

public final class UserBlockApi {
    public static void fetchUserInfo(long uid, ResultCallback<UserInfoEntity> callback) {
        Placeholder.fail(callback);
    }

    public static void fetchUserInfo(int inbox, long uid, ResultCallback<UserInfoEntity> callback) {
        Placeholder.fail(callback);
    }

    public static void block(int inbox, List<Long> uids, String conversationId, long shortId, int conversationType, ResultCallback<List<Long>> callback) {
        Placeholder.fail(callback);
    }

    public static void block(int inbox, List<Long> uids, int conversationType, ResultCallback<List<Long>> callback) {
        Placeholder.fail(callback);
    }

    public static void unblock(int inbox, List<Long> uids, String conversationId, long shortId, int conversationType, ResultCallback<List<Long>> callback) {
        Placeholder.fail(callback);
    }

    public static void unblock(int inbox, List<Long> uids, int conversationType, ResultCallback<List<Long>> callback) {
        Placeholder.fail(callback);
    }

    public static void fetchBlockStatus(int inbox, long uid, String conversationId, long shortId, int conversationType, ResultCallback<Boolean> callback) {
        Placeholder.fail(callback);
    }

    public static void fetchBlockStatus(int inbox, long uid, int conversationType, ResultCallback<Boolean> callback) {
        Placeholder.fail(callback);
    }

    public static void fetchBlockList(int inbox, long offset, int count, String conversationId, long shortId, int conversationType,
                                      ResultCallback<BlockListEntity> callback) {
        Placeholder.fail(callback);
    }

    public static void fetchBlockList(int inbox, long offset, int count, int conversationType, ResultCallback<BlockListEntity> callback) {
        Placeholder.fail(callback);
    }
}
