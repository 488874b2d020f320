/*
 * Gets a message operation's MsgOpResult with the message it concerns; messageIdentifier holds
 * that message's uuid.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

public interface MsgOpListener {
    void onResult(MsgOpResult result, IMMessage message);
}
