/*
 * Handed the changed message list itself, unlike the simple observer that rereads positions.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.List;

public interface IIMMessageObserver {
    void onMessageListChanged(List<IMMessage> messages);
}
