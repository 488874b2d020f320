/*
 * Holds the game's conversation observers in a copy-on-write set, so a duplicate registration is
 * ignored and notification tolerates changes during iteration. ConversationManager.put calls
 * notifyChanged for each stored conversation.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The game's observers of single conversations: each hears every conversation that changed.
 */
public final class ConversationObserverRegistry {
    private static final Set<IIMConversationObserver> OBSERVERS = new CopyOnWriteArraySet<>();

    private ConversationObserverRegistry() {
    }

    public static void register(IIMConversationObserver observer) {
        OBSERVERS.add(observer);
    }

    public static void unregister(IIMConversationObserver observer) {
        OBSERVERS.remove(observer);
    }

    static void notifyChanged(ConversationEntity entity) {
        for (IIMConversationObserver observer : OBSERVERS) {
            // Each observer gets its own converted IMConversation.
            observer.onConversationChanged(ModelConverter.toConversation(entity));
        }
    }
}
