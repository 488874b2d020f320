package app.optional.im;

import android.content.Context;

import com.bytedance.ttgame.module.im.TTIMConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The core's login state and settings.
 */
public final class ImLoginManager {
    private static final ImLoginManager INSTANCE = new ImLoginManager();

    private volatile ImInitConfig config;
    private TTIMConfig appInfo;
    private volatile boolean loggedIn;
    /** per inbox, the sequence number of the newest server event this client has taken in */
    private final Map<Integer, Long> lastSeq = new ConcurrentHashMap<>();

    private ImLoginManager() {
    }

    public static ImLoginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ImInitConfig initConfig) {
        this.config = initConfig;
        LogController.setEnabled(initConfig.logEnabled);
        LogController.setMinLevel(initConfig.logLevel);
    }

    public ImInitConfig getConfig() {
        return config;
    }

    public void setAppInfo(TTIMConfig info) {
        this.appInfo = info;
    }

    /** @param logConfig the lowest log level to write; null goes back to the config's level */
    public void setLogConfig(Integer logConfig) {
        ImInitConfig current = config;
        LogController.setMinLevel(logConfig != null ? logConfig : current == null ? ImSessionState.baseLogConfig : current.logLevel);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The session's uid and token are set: the config's inboxes are synced. */
    public void onLogin() {
        loggedIn = true;
        ImLogger.info("onLogin, uid:" + ImSessionState.uid + ", aid:" + (appInfo == null ? 0 : appInfo.getAppId()));
        if (config != null && config.syncOnInit) {
            ConversationManager.getInstance().syncList();
        }
    }

    /** Drops what this user's session holds locally. */
    public void onLogout() {
        loggedIn = false;
        lastSeq.clear();
        ConversationManager.getInstance().clear();
        MessageModelManager.clear();
    }

    /** The session has a new token: it is no longer taken as rejected. */
    public void refreshToken() {
        ImSessionState.tokenRejected = false;
    }

    /** The inboxes of the config, inbox 0 when it names none. */
    List<Integer> inboxes() {
        ImInitConfig current = config;
        return current == null || current.inboxes == null || current.inboxes.isEmpty()
                ? Collections.singletonList(0) : current.inboxes;
    }

    /**
     * Asks the server for what this user missed in the inbox since the last event taken in, and
     * hands each event to its part as if it had been pushed.
     *
     * @param reason why the pull happens, for the log
     */
    public void pullMessage(final int inbox, int reason) {
        if (!loggedIn) {
            return;
        }
        ImLogger.info("pullMessage, inbox:" + inbox + ", reason:" + reason);
        Map<String, Object> body = new HashMap<>();
        body.put("inbox", inbox);
        body.put("since", lastSeq(inbox));
        ImHttp.post("pull", body, JsonObject.class, new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                for (JsonElement event : data.getAsJsonArray("events")) {
                    WebSocketManager.dispatch(event.getAsJsonObject());
                }
            }

            @Override
            public void onFailure(ImError error) {
                ImLogger.warn("pullMessage failed, inbox:" + inbox + ", code:" + error.code);
            }
        });
    }

    long lastSeq(int inbox) {
        Long seq = lastSeq.get(inbox);
        return seq == null ? 0 : seq;
    }

    /** @return false when the event was taken in before */
    boolean takeSeq(int inbox, long seq) {
        if (seq <= lastSeq(inbox)) {
            return false;
        }
        lastSeq.put(inbox, seq);
        return true;
    }
}
