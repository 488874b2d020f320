/*
 * Keeps named conversation lists over sets of inboxes and the observers of each list; the
 * conversations themselves come from ConversationManager on every read. filter picks a list's
 * entities, drops those the ImSessionState flags exclude (no last message, dissolved, user no
 * longer a member), and may sort them by updatedAt. ConversationManager calls onChanged after each
 * store change, and every observer of every list is told, whatever the change touched.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The conversation lists ("data sources") over sets of inboxes; "dataSource_all" is every inbox.
 * A list leaves out what the session's filters name, and runs newest first.
 */
public final class ConversationListManager {
    /**
     * Never put into dataSources; filter treats it as having no inbox limit.
     */
    static final String ALL = "dataSource_all";
    private static final ConversationListManager INSTANCE = new ConversationListManager();

    /**
     * Data source id to its inbox numbers, stored as ints.
     */
    private final Map<String, List<Integer>> dataSources = new ConcurrentHashMap<>();
    private final Map<String, Set<IIMSimpleConversationObserver>> observers = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized initWithInboxes; it is not reset by clear, so ids stay unique
     * for the process.
     */
    private int nextId;

    private ConversationListManager() {
    }

    public static ConversationListManager getInstance() {
        return INSTANCE;
    }

    /** Drops the data sources that were made over inboxes. */
    public void clear() {
        // Observers stay registered, and ALL still works because it has no entry here.
        dataSources.clear();
    }

    public void addObserver(IIMSimpleConversationObserver observer) {
        addObserver(ALL, observer);
    }

    public void addObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        // A copy-on-write set ignores a duplicate observer and lets onChanged iterate while
        // observers are added or removed.
        observers.computeIfAbsent(dataSourceId, k -> new CopyOnWriteArraySet<>()).add(observer);
    }

    public void removeObserver(IIMSimpleConversationObserver observer) {
        removeObserver(ALL, observer);
    }

    public void removeObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        Set<IIMSimpleConversationObserver> set = observers.get(dataSourceId);
        if (set != null) {
            set.remove(observer);
        }
    }

    /** @return the id of a new data source over those inboxes */
    public synchronized String initWithInboxes(List<Long> inboxes) {
        List<Integer> list = new ArrayList<>();
        for (Long inbox : inboxes) {
            list.add(inbox.intValue());
        }
        // The first call gives "dataSource_1", the next "dataSource_2".
        String id = "dataSource_" + ++nextId;
        dataSources.put(id, list);
        return id;
    }

    /** @param sort newest first; else in the order the conversations arrived */
    public List<IMConversation> getConversationList(String dataSourceId, boolean sort) {
        List<ConversationEntity> entities = filter(dataSourceId);
        if (entities == null) {
            return null;
        }
        // Without sorting, the order is ConversationManager's insertion order; a LinkedHashMap
        // keeps an updated conversation at its first position.
        if (sort) {
            sortNewestFirst(entities);
        }
        List<IMConversation> result = new ArrayList<>();
        for (ConversationEntity entity : entities) {
            result.add(ModelConverter.toConversation(entity));
        }
        return result;
    }

    /** The data source's conversations, newest first; null for an unknown data source. */
    public List<ConversationEntity> getConversationIds(String dataSourceId) {
        List<ConversationEntity> entities = filter(dataSourceId);
        if (entities != null) {
            sortNewestFirst(entities);
        }
        return entities;
    }

    /**
     * An observer added under two ids is called twice per change.
     */
    void onChanged() {
        for (Set<IIMSimpleConversationObserver> set : observers.values()) {
            for (IIMSimpleConversationObserver observer : set) {
                observer.onConversationListChanged();
            }
        }
    }

    private List<ConversationEntity> filter(String dataSourceId) {
        List<Integer> inboxes = dataSources.get(dataSourceId);
        // Null comes back only for an id that was never made or was cleared; ALL falls through
        // with inboxes null.
        if (inboxes == null && !ALL.equals(dataSourceId)) {
            return null;
        }
        List<ConversationEntity> result = new ArrayList<>();
        for (ConversationEntity entity : ConversationManager.getInstance().all()) {
            if ((inboxes == null || inboxes.contains(entity.inboxType))
                    && !(ImSessionState.filterEmptyConversation && entity.lastMessage == null)
                    && !(ImSessionState.filterDissolvedGroup && entity.dissolved)
                    && !(ImSessionState.filterSelfRemovedGroup && !entity.isMember)) {
                result.add(entity);
            }
        }
        return result;
    }

    private static void sortNewestFirst(List<ConversationEntity> entities) {
        // Descending by updatedAt; Collections.sort is stable, so equal times keep their arrival
        // order.
        Collections.sort(entities, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
    }
}
