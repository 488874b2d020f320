package com.bytedance.ttgame.module.im.api.listener;

/**
 * Hears that the server rejected the session's token; IIMService.refreshToken() then fetches a new one.
 */
public interface TokenListener {
    void onTokenInvalid(long uid);
}
