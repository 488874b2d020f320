package com.bytedance.ttgame.module.im.api.listener;

/**
 * The game's behaviour hooks, kept by the session.
 */
public interface IMBehavior {
}
