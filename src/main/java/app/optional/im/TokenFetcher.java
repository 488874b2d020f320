package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.model.TokenResponse;

import java.util.Collections;

/**
 * Asks the token service for a user's token.
 */
public final class TokenFetcher {
    /** the token service's host; empty means the config's httpHost */
    public static volatile String tokenHost;

    public interface Callback {
        /** @param response null when the service could not be reached */
        void onTokenFetched(long uid, TokenResponse response);
    }

    private TokenFetcher() {
    }

    public static void fetch(final long uid, final Callback callback) {
        String host = tokenHost;
        if (TextUtils.isEmpty(host)) {
            ImInitConfig config = ImLoginManager.getInstance().getConfig();
            host = config == null ? null : config.httpHost;
        }
        final String url = host == null ? null : (host.endsWith("/") ? host : host + "/") + "token";
        AsyncTaskRunner.run(() -> {
            if (url == null) {
                return null;
            }
            try {
                String body = ImHttp.GSON.toJson(Collections.singletonMap("uid", uid));
                return ImHttp.GSON.fromJson(ImHttp.postRaw(url, body, false), TokenResponse.class);
            } catch (Exception e) {
                ImLogger.warn("token fetch failed: " + e);
                return null;
            }
        }, response -> callback.onTokenFetched(uid, response));
    }
}
