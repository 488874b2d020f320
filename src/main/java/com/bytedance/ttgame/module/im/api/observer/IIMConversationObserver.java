/*
 * Handed the changed conversation itself, unlike the simple observer that rereads positions.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMConversation;

public interface IIMConversationObserver {
    void onConversationChanged(IMConversation conversation);
}
