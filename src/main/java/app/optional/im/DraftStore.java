package app.optional.im;

import java.util.Map;

public final class DraftStore {
    public static void save(String conversationId, String draft) {
    }

    public static void saveLocalExt(String conversationId, Map<String, String> localExt, Runnable done) {
    }

    public static long toKey(String conversationId) {
        return ImUtils.toLongId(conversationId);
    }
}
