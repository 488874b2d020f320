package com.bytedance.ttgame.module.im.api.observer;

/**
 * Told that a room's message list changed; the caller then reads count and positions.
 */
public interface IIMSimpleMessageObserver {
    void onMessageListChanged();
}
