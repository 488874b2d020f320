/*
 * Drives the IM module through its public calls against the test server from ImTestBase, and
 * checks the session from start to end: init from the SDK config, settings, token login, token
 * rejection and refresh, socket against polling, and logout. The module completes each callback
 * into a Result, which the test then awaits. waitUntil covers states that arrive after the call
 * returns, such as a connected socket.
 */
package com.bytedance.ttgame.module.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Looper;
import android.os.Process;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.rn.api.IRNService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.optional.im.BroadcastConfig;
import app.optional.im.ImLoginManager;
import app.optional.im.ImSessionState;
import app.optional.im.RnApiImpl;

public class SessionTest extends ImTestBase {
    /**
     * Reads the HTTP host held in the login manager's current config, which onInit rewrites.
     */
    private static String httpHost() {
        return ImLoginManager.getInstance().getConfig().httpHost;
    }

    /**
     * Logs in with an explicit token and blocks until the module answers, so callers can read
     * either the uid or the error code.
     */
    private Result<Long> tryLogin(long uid, String token) {
        Result<Long> result = new Result<>();
        im.login(app, uid, token, result);
        return result.await();
    }

    @Test
    public void onInitParsesTheConfigInTheMainProcessOnly() throws Exception {
        assertEquals(server.httpUrl(), httpHost());
        assertEquals(1128, im.getAppId());
        // BOE mode alone does not move the host: without an httpHostBoe entry, the earlier host is
        // kept.
        sdkConfig.mIsBoe = true;
        im.onInit(app, sdkConfig); // no BOE host: httpHost stays
        assertEquals(server.httpUrl(), httpHost());
        sdkConfig.rawConfig.getJSONObject("im").put("httpHostBoe", "http://boe");
        List<Object> apis = new ArrayList<>();
        // The IRNService here is a lambda that collects each API the module registers. It is
        // removed right after onInit, since in the registry a null service unregisters.
        ModuleManager.INSTANCE.registerService(IRNService.class, apis::add);
        im.onInit(app, sdkConfig);
        ModuleManager.INSTANCE.registerService(IRNService.class, null);
        assertEquals("http://boe/", httpHost());
        assertTrue(apis.get(0) instanceof RnApiImpl);

        SdkConfig none = new SdkConfig(); // "im": null parses to no config: not inited
        none.rawConfig = new JSONObject().put("im", JSONObject.NULL);
        im.onInit(app, none);
        none.rawConfig = null;
        im.onInit(app, none);
        // Robolectric now reports this pid under the name "other" instead of the package name, so
        // a main-process check by name fails for the next onInit.
        shadowOf(app.getSystemService(ActivityManager.class))
                .setProcesses(List.of(new RunningAppProcessInfo("other", Process.myPid(), null)));
        im.onInit(app, sdkConfig);
        // After the configs without an im section and the init outside the main process, even a
        // login with a valid token is expected to fail with -9999.
        assertEquals(-9999, tryLogin(7, server.issueToken(7)).error.code);
    }

    @Test
    public void settingsLandWhereTheirReadersFindThem() {
        // The short form takes the server id as a string plus the need-shark flag. The long form
        // adds two counts, and the last of them, 6, lands in messageCountPerPage.
        im.setConfig("role", "9", true);
        assertEquals("9", ImSessionState.serverId);
        assertTrue(ImSessionState.isNeedShark);
        im.setConfig("role", "9", false, 5, 6);
        assertEquals(6, ImSessionState.messageCountPerPage);
        GMIMConfig config = new GMIMConfig();
        config.serverID = 3;
        config.filterDissolvedGroup = true;
        config.broadCastThrottleDelay = 2;
        config.broadCastPollingLimit = 7;
        im.setConfig(config);
        assertEquals("3", ImSessionState.serverId);
        assertTrue(ImSessionState.filterDissolvedGroup);
        assertEquals(2, BroadcastConfig.throttleDelay);
        assertEquals(7, BroadcastConfig.pollingLimit);
        // Writes the same throttle delay that broadCastThrottleDelay set, overwriting 2 with 4.
        im.setBroadcastReceiveInterval(4);
        assertEquals(4, BroadcastConfig.throttleDelay);
        im.setConfig(new GMIMConfig());
        im.setReverseMessageOrder(true);
        assertTrue(im.isReverseMessageOrder());
        im.setReverseMessageOrder(false);
        im.usePPE(true);
        assertTrue(ImSessionState.ppeEnabled);
        im.usePPE(false);
        im.enableFetchConversationWhenAddedToGroup(false);
        assertFalse(ImLoginManager.getInstance().getConfig().fetchConversationWhenAddedToGroup);

        // With logging off, usePPE writes nothing under the "IM" tag. With it on, its first
        // message there is "usePPE:false".
        im.setLogOpen(false);
        ShadowLog.clear();
        im.usePPE(false);
        assertTrue(ShadowLog.getLogsForTag("IM").isEmpty());
        im.setLogOpen(true);
        im.usePPE(false);
        assertEquals("usePPE:false", ShadowLog.getLogsForTag("IM").get(0).msg);

        // login(uid, callback) fetches its token from this host. Pointed at port 1 on the loopback
        // address, the login is expected to fail with -9999.
        im.setTokenHost("http://127.0.0.1:1/");
        Result<Long> result = new Result<>();
        im.login(7, result);
        im.setTokenHost(null);
        assertEquals(-9999, result.await().error.code);
    }

    @Test
    public void loginWithToken() {
        List<String> heard = new ArrayList<>();
        SdkListener listener = (success, uid) -> heard.add(success + ":" + uid);
        im.addSdkListener(listener);
        assertEquals(-1003, tryLogin(0, "t").error.code);
        assertEquals(-1003, tryLogin(7, "").error.code);
        assertEquals(Long.valueOf(7), tryLogin(7, server.issueToken(7)).value());
        assertEquals(7, im.getCurrentUid());
        waitUntil(im::isWebSocketConnected);
        // Trace of the listener: uid 0 gives "false:0", the empty token for 7 gives "false:7" and
        // the good login gives "true:7". The -1008 refusal of a second user adds nothing.
        assertEquals(-1008, tryLogin(8, server.issueToken(8)).error.code);
        im.removeSdkListener(listener);
        assertEquals(List.of("false:0", "false:7", "true:7"), heard);
    }

    @Test
    public void loginFetchesTheToken() {
        Result<Long> refused = new Result<>();
        im.login(-1, refused);
        assertEquals(-1003, refused.await().error.code);
        Result<Long> first = new Result<>();
        Result<Long> second = new Result<>();
        // The second login for uid 9 is issued right after the first. Its -1009 is read without
        // await, so that refusal must arrive before im.login returns.
        im.login(9, first);
        im.login(9, second);
        assertEquals(-1009, second.error.code);
        assertEquals(Long.valueOf(9), first.value());
        waitUntil(im::isWebSocketConnected);
    }

    @Test
    public void rejectedTokenIsHeardAndRefreshed() {
        login(7);
        List<Long> heard = new ArrayList<>();
        TokenListener listener = heard::add;
        im.addTokenListener(listener);
        // Before any rejection is heard, refreshToken() returns false. After the 4001 close it
        // returns true and reconnects.
        assertFalse(im.refreshToken());
        server.issueToken(7); // the socket is closed with 4001
        waitUntil(() -> heard.size() == 1);
        assertTrue(im.refreshToken());
        waitUntil(im::isWebSocketConnected);
        im.disconnectWebSocket();
        // A newly issued token makes the old one stale, so with the socket down, the next pull
        // request is rejected and heard as the second rejection for uid 7.
        String token = server.issueToken(7);
        im.pullNewMessage(0); // the request is rejected
        waitUntil(() -> heard.size() == 2);
        // The two-argument form installs the given token as ImSessionState.token and reconnects
        // with it.
        im.refreshToken(app, token);
        assertEquals(token, ImSessionState.token);
        waitUntil(im::isWebSocketConnected);
        im.logout();
        assertFalse(im.refreshToken());
        im.removeTokenListener(listener);
        assertEquals(List.of(7L, 7L), heard);
    }

    @Test
    public void socketConnectsAndPollsWhileDown() {
        assertFalse(im.connectWebSocket());
        login(7);
        AtomicInteger pulls = new AtomicInteger();
        server.route("pull", (uid, body) -> {
            pulls.incrementAndGet();
            return Map.of("events", List.of());
        });
        im.disconnectWebSocket();
        assertFalse(im.isWebSocketConnected());
        im.setPollingIntervalSeconds(1);
        // Advancing the main looper by one second lets the 1-second polling schedule fire while
        // the socket is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> pulls.get() > 0);
        assertTrue(im.connectWebSocket());
        waitUntil(im::isWebSocketConnected);
    }

    @Test
    public void logoutClearsTheSession() {
        login(7);
        im.logout();
        assertEquals(0, im.getCurrentUid());
        assertFalse(ImLoginManager.getInstance().isLoggedIn());
        assertFalse(im.isWebSocketConnected());
        login(8);
        assertEquals(8, im.getCurrentUid());
    }

    @Test
    public void logoutReturnsWhileTheServerDropsTheSocket() throws Exception {
        for (int i = 0; i < 40; i++) {
            login(7);
            server.issueToken(7); // the server closes the socket with 4001 as logout closes it
            // Logout runs on another thread with a 10-second limit, so a logout that blocks fails
            // the test with a TimeoutException instead of hanging it. Forty rounds repeat the race
            // between the server's close and logout's own close.
            CompletableFuture.runAsync(im::logout).get(10, TimeUnit.SECONDS);
        }
    }
}
