/*
 * Runs the whole login path under Robolectric: it starts ImServer, writes its HTTP and websocket
 * URLs with aid 1128 into the "im" section of a raw SDK config, registers the host services and an
 * IMService, initialises it, then logs user 42 in. Anything posted to the main looper runs only
 * when the test drains that looper, so the test idles it while it waits. It then prints the
 * outcome, logs out and stops the server.
 */
package com.bytedance.ttgame.module.im;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostServices;
import imserver.ImServer;

/** The host's part: start the server stand-in, load the module, log one user in and out. */
@RunWith(RobolectricTestRunner.class)
public class ImExample {
    /**
     * Written by the login listener and read by the wait loop; null until an answer arrives.
     */
    private volatile String outcome;

    @Test
    public void run() throws Exception {
        ImServer server = ImServer.start();
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.rawConfig = new JSONObject().put("im", new JSONObject()
                .put("httpHost", server.httpUrl()).put("wsHost", server.wsUrl()).put("aid", 1128));
        new HostServices(sdkConfig, true).register();
        IMService im = new IMService();
        ModuleManager.INSTANCE.registerService(IIMService.class, im);
        im.onInit(RuntimeEnvironment.getApplication(), sdkConfig);

        im.login(42, new IMRequestListener<Long>() {
            @Override
            public void onSuccess(Long uid) {
                outcome = "logged in, uid " + uid;
            }

            @Override
            public void onFailure(IMErrorInfo error) {
                outcome = "login failed, code " + error.code;
            }
        });
        // Up to 250 rounds of 20 ms, about 5 s. It ends early only once an outcome is set and the
        // socket reports connected, so a failed login waits the full time.
        for (int i = 0; i < 250 && (outcome == null || !im.isWebSocketConnected()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(outcome + ", socket connected: " + im.isWebSocketConnected());
        im.logout();
        server.stop();
    }
}
