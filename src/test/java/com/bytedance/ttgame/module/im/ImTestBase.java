/*
 * Sets up the host for every Robolectric test. Before each test it starts a new ImServer, builds a
 * raw config that points the module at that server's HTTP and WebSocket URLs, registers the host
 * services and a new IMService, and then calls onInit. After each test it logs out, drains the
 * main looper and stops the server. Subclasses drive the module with login, send other users'
 * actions with request, and wait for callbacks with Result and waitUntil. Each wait idles the main
 * looper between checks so that work posted to it runs.
 */
package com.bytedance.ttgame.module.im;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import host.HostServices;
import imserver.ImServer;

/**
 * Does the host's part for each test: a fresh server stand-in, the host services and IMService
 * registered, onInit with a raw config that points at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {
    /**
     * A new server per test, so no state carries over between tests.
     */
    protected ImServer server;
    protected IMService im;
    protected Application app;
    protected SdkConfig sdkConfig;

    @Before
    public void startHost() throws Exception {
        server = ImServer.start();
        app = RuntimeEnvironment.getApplication();
        sdkConfig = new SdkConfig();
        // The trailing slash is stripped for the module's httpHost, while request below appends
        // paths straight onto httpUrl(); inbox 0 is the inbox the tests use.
        sdkConfig.rawConfig = new JSONObject().put("im", new JSONObject()
                .put("httpHost", server.httpUrl().replaceAll("/$", "")).put("wsHost", server.wsUrl())
                .put("aid", 1128).put("inboxes", new org.json.JSONArray().put(0)));
        new HostServices(sdkConfig, true).register();
        im = new IMService();
        // The service is registered with ModuleManager before onInit runs.
        ModuleManager.INSTANCE.registerService(IIMService.class, im);
        im.onInit(app, sdkConfig);
    }

    @After
    public void stopHost() throws Exception {
        // Logging out first and then draining the looper lets posted teardown work run before the
        // server goes away.
        im.logout();
        idle();
        server.stop();
    }

    /**
     * Runs every task currently queued on the main looper.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) {
        try {
            // 500 rounds of a 20 ms sleep give the ten seconds, plus the time spent in idle and
            // the checks.
            for (int i = 0; i < 500; i++) {
                idle();
                // Boolean.TRUE.equals treats a null result as not yet met.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or from sleep fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Logs the uid in with a token from the stand-in and waits for the socket. */
    protected void login(long uid) {
        Result<Long> result = new Result<>();
        im.login(app, uid, server.issueToken(uid), result);
        result.await();
        // The socket wait makes sure pushes sent after login are not missed.
        waitUntil(im::isWebSocketConnected);
    }

    /** One request as another user would send it, with that user's own token. */
    protected JsonObject request(String token, String path, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The server identifies the sender by this header, so the token decides which user the
        // request acts as.
        connection.setRequestProperty("X-Im-Token", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new com.google.gson.Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        // The reply is parsed as one JSON object; callers read its "code" and "data" fields.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Catches what any of the module's listeners hands back. */
    protected static class Result<T> implements IMRequestListener<T>, MsgOpListener, ConversationOpListener {
        /**
         * volatile makes a done set by a callback on another thread visible to the thread polling
         * in await.
         */
        public volatile boolean done;
        public T value;
        public IMErrorInfo error;
        public MsgOpResult msgResult;
        public IMMessage message;
        public ConversationOpResult opResult;
        public IMConversation conversation;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(IMErrorInfo errorInfo) {
            error = errorInfo;
            done = true;
        }

        @Override
        public void onResult(MsgOpResult result, IMMessage msg) {
            msgResult = result;
            message = msg;
            done = true;
        }

        @Override
        public void onResult(ConversationOpResult result, IMConversation conv) {
            opResult = result;
            conversation = conv;
            done = true;
        }

        public Result<T> await() {
            waitUntil(() -> done);
            return this;
        }

        public T value() {
            await();
            // Fails with the error's code and message when the callback reported failure or a null
            // value.
            assertNotNull("failed: " + (error == null ? null : error.code + " " + error.message), value);
            return value;
        }
    }
}
