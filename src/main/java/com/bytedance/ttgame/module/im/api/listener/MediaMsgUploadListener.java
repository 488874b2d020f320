package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

public interface MediaMsgUploadListener {
    /**
     * @param progress percent of the message's attachments uploaded, 0 to 100
     */
    void onProgress(IMMessage message, int progress);
}
