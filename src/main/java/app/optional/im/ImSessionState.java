package app.optional.im;

import android.util.Log;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.TTIMConfig;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The process's IM session: who is logged in, with which token, and the game's settings.
 */
public final class ImSessionState {
    public static volatile long uid;
    public static volatile String token = "";
    public static volatile boolean loginInProgress;
    /** set when the server rejected the token; cleared once a new one is in place */
    static volatile boolean tokenRejected;

    public static String roleId;
    public static String serverId;
    /** sent with every message send */
    public static boolean isNeedShark;
    public static int initialMessageCount = 20;
    /** page size of older and newer message loads */
    public static int messageCountPerPage = 20;
    public static boolean filterEmptyConversation;
    public static boolean filterDissolvedGroup;
    public static boolean filterSelfRemovedGroup;
    /** message lists run newest first */
    public static volatile boolean reverseMessageOrder;
    public static volatile boolean ppeEnabled;

    /** the lowest log level written in debug, and in release */
    public static final Integer baseLogConfig = Log.VERBOSE;
    public static final Integer releaseLogConfig = Log.WARN;

    public static final Set<TokenListener> tokenListeners = new CopyOnWriteArraySet<>();
    public static final Set<SdkListener> sdkListeners = new CopyOnWriteArraySet<>();

    private static IMBehavior behavior;

    private ImSessionState() {
    }

    /** The app's config, as the module parsed it; an empty one before init. */
    public static TTIMConfig getAppInfo() {
        TTIMConfig config = IMService.getImConfig();
        return config == null ? new TTIMConfig() : config;
    }

    public static void setBehavior(IMBehavior imBehavior) {
        behavior = imBehavior;
    }

    public static void notifyLoginResult(boolean success, long loginUid) {
        loginInProgress = false;
        for (SdkListener listener : sdkListeners) {
            listener.onLoginResult(success, loginUid);
        }
    }

    /** Drops what the last session left: a new login starts with a fresh token. */
    public static void clearCache() {
        tokenRejected = false;
    }

    /** Called at logout, after uid and token were cleared; the game's settings stay. */
    public static void reset() {
        loginInProgress = false;
        clearCache();
    }

    /**
     * Fetches a new token when the server rejected the current one, and hands it to the module's
     * refreshToken, which reconnects with it.
     *
     * @return true when a fetch was started
     */
    public static boolean refreshTokenIfNeeded() {
        if (!tokenRejected || uid <= 0) {
            return false;
        }
        final long forUid = uid;
        TokenFetcher.fetch(forUid, (fetchedUid, response) -> {
            IIMService service = ModuleManager.INSTANCE.getService(IIMService.class);
            if (response != null && response.isSuccess() && uid == forUid && service != null) {
                service.refreshToken(null, response.data.token);
            } else {
                ImLogger.warn("refreshTokenIfNeeded, no new token for uid:" + forUid);
            }
        });
        return true;
    }
}
