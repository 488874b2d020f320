package com.bytedance.ttgame.module.im.api.observer;

/**
 * Told that a conversation list changed; the caller then reads count and positions.
 */
public interface IIMSimpleConversationObserver {
    void onConversationListChanged();
}
