/*
 * Receives broadcast pages, one per throttle window or poll, and deletions as uuid and index.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;

public interface BroadcastMsgReceiver {
    void onReceiveBroadcastMsg(IMMsgPageData pageData);

    void onDeleteBroadcastMsg(String id, long index);
}
