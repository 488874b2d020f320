package com.bytedance.ttgame.module.im.api.listener;

/**
 * Hears the outcome of each login.
 */
public interface SdkListener {
    void onLoginResult(boolean success, long uid);
}
