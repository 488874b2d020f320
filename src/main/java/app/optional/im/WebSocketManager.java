package app.optional.im;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Holds the one push socket to the IM server and hands each frame, {type, inbox, seq, data}, to
 * the part that owns it. While the socket is down it can pull instead, every few seconds.
 */
public final class WebSocketManager {
    /** the close code of a socket whose token the server rejected */
    static final int CLOSE_TOKEN_REJECTED = 4001;
    static final int PULL_REASON_POLLING = 3;

    private static WebSocketManager instance;
    private static volatile Application application;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketConfig config;
    private int aid;
    private volatile WebSocketClient client;
    private String url;
    private Runnable pollRunnable;

    private WebSocketManager() {
    }

    public static synchronized WebSocketManager getInstance() {
        if (instance == null) {
            instance = new WebSocketManager();
        }
        return instance;
    }

    public void init(Application app) {
        application = app;
    }

    /**
     * Connects to the config's first host, unless a socket with the same settings is already open
     * or opening.
     *
     * @return true when a socket is opening or open; false before init or without a host
     */
    public boolean connect(int appId, WebSocketConfig webSocketConfig) {
        WebSocketClient old;
        synchronized (this) {
            if (application == null || webSocketConfig == null || webSocketConfig.hosts == null
                    || webSocketConfig.hosts.isEmpty() || webSocketConfig.hosts.get(0) == null) {
                ImLogger.warn("connect, not inited or no host");
                return false;
            }
            this.aid = appId;
            this.config = webSocketConfig;
            String target = buildUrl();
            old = client;
            if (old != null && target.equals(url)) {
                return true;
            }
            open(target);
        }
        // closed outside the monitor: the socket's own thread takes it in onClose while it closes
        if (old != null) {
            old.close();
        }
        return true;
    }

    /** Opens the socket again with the last settings, unless one is open or opening. */
    public synchronized void reconnect() {
        if (client == null && config != null) {
            open(buildUrl());
        }
    }

    public void disconnect() {
        WebSocketClient current;
        synchronized (this) {
            current = client;
            client = null;
            url = null;
        }
        if (current != null) {
            current.close();
        }
    }

    /** Closes the socket and stops polling; the next getInstance starts afresh. */
    public static synchronized void release() {
        if (instance != null) {
            instance.disconnect();
            instance.setPollingIntervalSeconds(0);
            instance = null;
        }
    }

    public static boolean isConnected() {
        WebSocketManager manager = instance;
        WebSocketClient current = manager == null ? null : manager.client;
        return current != null && current.isOpen();
    }

    /** While the socket is down, pull each inbox every given seconds; 0 or less stops it. */
    public synchronized void setPollingIntervalSeconds(double seconds) {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        final long intervalMs = (long) (seconds * 1000);
        if (intervalMs <= 0) {
            return;
        }
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isConnected() && ImLoginManager.getInstance().isLoggedIn()) {
                    for (int inbox : ImLoginManager.getInstance().inboxes()) {
                        ImLoginManager.getInstance().pullMessage(inbox, PULL_REASON_POLLING);
                    }
                }
                handler.postDelayed(this, intervalMs);
            }
        };
        handler.postDelayed(pollRunnable, intervalMs);
    }

    private String buildUrl() {
        return Uri.parse(config.hosts.get(0)).buildUpon()
                .appendQueryParameter("token", config.token)
                .appendQueryParameter("aid", String.valueOf(aid))
                .appendQueryParameter("fpid", String.valueOf(config.fpid))
                .appendQueryParameter("app_key", config.appKey)
                .appendQueryParameter("install_id", config.installId)
                .appendQueryParameter("device_id", config.deviceId)
                .build().toString();
    }

    private void open(String target) {
        url = target;
        client = new WebSocketClient(URI.create(target)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                ImLogger.info("socket open");
            }

            @Override
            public void onMessage(String message) {
                final JsonObject event = JsonParser.parseString(message).getAsJsonObject();
                AsyncTaskRunner.runOnMain(() -> dispatch(event));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                ImLogger.info("socket closed, code:" + code + ", reason:" + reason);
                synchronized (WebSocketManager.this) {
                    if (client == this) {
                        client = null;
                        url = null;
                    }
                }
                if (code == CLOSE_TOKEN_REJECTED) {
                    ModuleRegistry.tokenRejected();
                }
            }

            @Override
            public void onError(Exception e) {
                ImLogger.warn("socket error: " + e);
            }
        };
        client.connect();
    }

    /** Hands one server event, pushed or pulled, to its part; an event seen before is dropped. */
    static void dispatch(JsonObject event) {
        int inbox = event.has("inbox") ? event.get("inbox").getAsInt() : 0;
        if (event.has("seq") && !ImLoginManager.getInstance().takeSeq(inbox, event.get("seq").getAsLong())) {
            return;
        }
        String type = event.get("type").getAsString();
        JsonObject data = event.getAsJsonObject("data");
        ImLogger.info("dispatch " + type + ", inbox:" + inbox, false);
        switch (type) {
            case "conversation":
                ConversationManager.getInstance().onPush(data);
                break;
            case "added_to_group":
                ModuleRegistry.addedToGroup(inbox, data.get("conversationId").getAsString());
                break;
            case "message":
            case "message_recall":
            case "message_delete":
                MessageModel.onPush(type, data);
                break;
            case "broadcast":
            case "broadcast_delete":
                BroadcastConfig.getInstance().onPush(type, data);
                break;
            default:
                ImLogger.warn("dispatch, unknown type:" + type);
        }
    }
}
