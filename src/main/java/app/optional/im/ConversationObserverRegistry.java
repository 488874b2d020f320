package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;

public final class ConversationObserverRegistry {
    public static void register(IIMConversationObserver observer) {
    }

    public static void unregister(IIMConversationObserver observer) {
    }
}
