package com.bytedance.ttgame.module.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest extends ImTestBase {
    @Test
    public void loginWithTokenConnectsTheSocket() {
        Result<Long> result = new Result<>();
        im.login(app, 7, server.issueToken(7), result);
        assertEquals(Long.valueOf(7), result.value());
        assertEquals(7, im.getCurrentUid());
        waitUntil(im::isWebSocketConnected);
        assertTrue(im.isWebSocketConnected());
    }
}
