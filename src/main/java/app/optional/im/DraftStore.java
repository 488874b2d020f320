/*
 * Keeps each conversation's draft and local ext in two process-wide concurrent maps keyed by its
 * numeric short id. Each save updates its map and then re-puts the manager's cached conversation;
 * apply copies both values onto an entity.
 */
package app.optional.im;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What is kept of a conversation only on this device: its draft and local ext.
 */
public final class DraftStore {
    private static final Map<Long, String> DRAFTS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, String>> LOCAL_EXTS = new ConcurrentHashMap<>();

    private DraftStore() {
    }

    public static void save(String conversationId, String draft) {
        // A null draft removes the stored one, since a ConcurrentHashMap cannot hold a null value.
        if (draft == null) {
            DRAFTS.remove(toKey(conversationId));
        } else {
            DRAFTS.put(toKey(conversationId), draft);
        }
        refresh(conversationId);
    }

    public static void saveLocalExt(String conversationId, Map<String, String> localExt, Runnable done) {
        // A null map is stored as empty, and a given map is copied, so later changes by the caller
        // stay out of the store.
        LOCAL_EXTS.put(toKey(conversationId), localExt == null ? new HashMap<>() : new HashMap<>(localExt));
        refresh(conversationId);
        if (done != null) {
            AsyncTaskRunner.runOnMain(done);
        }
    }

    /** The key a conversation's local data is kept under: its short id. */
    public static long toKey(String conversationId) {
        return ImUtils.toLongId(conversationId);
    }

    static void apply(ConversationEntity entity) {
        long key = toKey(entity.conversationId);
        entity.draft = DRAFTS.get(key);
        entity.localExt = LOCAL_EXTS.get(key);
    }

    static void clear() {
        DRAFTS.clear();
        LOCAL_EXTS.clear();
    }

    private static void refresh(String conversationId) {
        // Only a conversation the manager already holds is re-put after a change; any other is
        // skipped.
        ConversationEntity entity = ConversationManager.getInstance().getConversation(conversationId);
        if (entity != null) {
            ConversationManager.getInstance().put(entity);
        }
    }
}
