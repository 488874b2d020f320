/*
 * Implements the IM service facade. onInit parses the "im" block of the raw SDK config into the
 * static imConfig and configures the login manager and websocket layer. Later calls delegate to
 * singleton managers, request helpers and static state in ImSessionState, BroadcastConfig and
 * BroadcastCursorStore. A non-null imConfig is the init signal checked by login, token refresh and
 * pulling, so onInit must run first, in the main process. Login runs a shared pre-check, an
 * optional token fetch guarded by sNeedLoginUid, then realLogin, which stores uid and token before
 * connecting the websocket.
 */
package com.bytedance.ttgame.module.im;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.BroadcastMsgReceiver;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.module.im.model.TokenResponse;
import com.bytedance.ttgame.module.rn.api.IRNService;
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils;
import com.google.gson.Gson;

import app.optional.im.ConversationChecker;
import app.optional.im.MemberQuery;
import app.optional.im.BroadcastCursorStore;
import app.optional.im.ConversationRequest;
import app.optional.im.AsyncCallback;
import app.optional.im.AsyncTask;
import app.optional.im.AsyncTaskRunner;
import app.optional.im.LogController;
import app.optional.im.ModuleRegistry;
import app.optional.im.BlockListEntity;
import app.optional.im.ConversationEntity;
import app.optional.im.ConversationManager;
import app.optional.im.DraftStore;
import app.optional.im.CreateConversationRequest;
import app.optional.im.ImError;
import app.optional.im.MemberEntity;
import app.optional.im.BroadcastMessage;
import app.optional.im.MessageModel;
import app.optional.im.BroadcastPageData;
import app.optional.im.UserInfoEntity;
import app.optional.im.UserBlockApi;
import app.optional.im.MediaUploadManager;
import app.optional.im.ImSessionState;
import app.optional.im.ImEventListener;
import app.optional.im.RnApiImpl;
import app.optional.im.BroadcastConfig;
import app.optional.im.ConversationListManager;
import app.optional.im.ConversationOpCallback;
import app.optional.im.ConversationObserverRegistry;
import app.optional.im.MediaUploadTask;
import app.optional.im.MessageModelManager;
import app.optional.im.MessageObserverHolder;
import app.optional.im.MessageSendCallback;
import app.optional.im.ModelConverter;
import app.optional.im.ImLogger;
import app.optional.im.ImReporter;
import app.optional.im.TokenFetcher;
import app.optional.im.ImUtils;
import app.optional.im.WebSocketManager;
import app.optional.im.WebSocketConfig;
import app.optional.im.ImLoginManager;
import app.optional.im.ConversationTypeConst;
import app.optional.im.ImInitConfig;
import app.optional.im.DefaultConfigHandler;
import app.optional.im.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every instance method works on static fields or singletons, so all IMService instances share one
 * config, one pending-login uid and one session.
 */
public class IMService implements IIMService {

    /**
     * Returns early outside the main process or when rawConfig is null, leaving imConfig as it
     * was; on a first call it stays null and every isInited check fails.
     */
    public void onInit(Context context, @NonNull SdkConfig sdkConfig) {
        ImLogger.info("onInit, context:" + (context == null ? null : "not null"), true, true);
        if (!ProcessUtils.isInMainProcess(context)) {
            ImLogger.info("not in main process, abort init", true, true);
            return;
        }

        ImLogger.info("in main process, start init", true, true);
        if (sdkConfig.rawConfig == null) {
            ImLogger.warn("sdkConfig.rawConfig is null, abort init");
            return;
        }

        try {
            // A missing "im" key falls back to "{}", which Gson parses into a TTIMConfig with
            // default fields, so imConfig becomes non-null and the service counts as inited even
            // without IM settings. A parse error is only logged, and imConfig keeps its previous
            // value.
            String configStr = sdkConfig.rawConfig.optString("im", "{}");
            imConfig = new Gson().fromJson(configStr, TTIMConfig.class);
        } catch (Throwable e) {
            ImLogger.error("parse TTIMConfig error", e);
        }

        // 转化IM SDK配置
        ImInitConfig imInitConfig = new ImInitConfig();
        if (imConfig != null) {
            // httpHostBoe is chosen only when mIsBoe is set and that host is non-empty; otherwise
            // httpHost is used, and it may be null.
            imInitConfig.httpHost = (sdkConfig.mIsBoe && !TextUtils.isEmpty(imConfig.httpHostBoe)) ? imConfig.httpHostBoe : imConfig.httpHost;
            // Trims the host and appends a slash when one is missing, e.g. " api.host " becomes
            // "api.host/", while a null host is left null.
            if (imInitConfig.httpHost != null && !imInitConfig.httpHost.trim().endsWith("/")) {
                imInitConfig.httpHost = imInitConfig.httpHost.trim() + "/";
            }
            // inboxes are copied only when present, so ImInitConfig keeps its own value otherwise.
            if (imConfig.inboxes != null) {
                imInitConfig.inboxes = imConfig.inboxes;
            }
        }
        // The debug flag drives debug, logEnabled and releaseMode together; setLogOpen later
        // rewrites the same three fields on this config object.
        boolean isDebug = isDebug();
        imInitConfig.debug = isDebug;
        imInitConfig.logEnabled = isDebug;
        imInitConfig.logLevel = Log.VERBOSE;
        imInitConfig.syncOnInit = true;
        imInitConfig.useDatabase = true;
        imInitConfig.enableReadReceipt = true;
        imInitConfig.enableMention = true;
        imInitConfig.enableBatchPull = true;
        imInitConfig.releaseMode = !isDebug;
        imInitConfig.configHandler = new DefaultConfigHandler();
        imInitConfig.fetchConversationWhenAddedToGroup = true;
        // ImLoginManager keeps this config, and setLogOpen and
        // enableFetchConversationWhenAddedToGroup later change it in place through getConfig.
        ImLoginManager.getInstance().init(context, imInitConfig);
        ImLoginManager.getInstance().setAppInfo(ImSessionState.getAppInfo());
        // The base log config is applied first and, outside debug, replaced right after by the
        // release config, so the later call decides what remains.
        ImLoginManager.getInstance().setLogConfig(ImSessionState.baseLogConfig);
        if (!isDebug) {
            ImLoginManager.getInstance().setLogConfig(ImSessionState.releaseLogConfig);
        }

        ImEventListener imEventListener = new ImEventListener();
        ModuleRegistry.register(imEventListener);

        ImLogger.info("onInit, boe:" + sdkConfig.mIsBoe + ", boeHeader:"
                + ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).getBoeHeader());

        // RN bridge registration is optional: a missing service is skipped and any throwable is
        // only logged, so a failure here does not stop the websocket setup below.
        try {
            IRNService rnService = ModuleManager.INSTANCE.getService(IRNService.class);
            if (rnService != null) {
                rnService.registerRNAPI(new RnApiImpl());
            }
        } catch (Throwable e) {
            ImLogger.error(e);
        }

        // WebSocketManager.init needs an Application; with any other Context type the websocket
        // manager is not initialised by this method.
        if (context instanceof Application) {
            WebSocketManager.getInstance().init((Application) context);
        }
    }

    /**
     * Reads the debug flag from IMainInternalService on every call; nothing is cached.
     */
    private boolean isDebug() {
        return ModuleManager.INSTANCE.getService(IMainInternalService.class).isDebug();
    }

    /**
     * Defaults the initial message count and the per-page count to 20 each.
     */
    public void setConfig(String roleId, String serverId, boolean isNeedShark) {
        setConfig(roleId, serverId, isNeedShark, 20, 20);
    }

    /**
     * Writes the values straight into static ImSessionState fields, so they apply to later chat
     * room loads for every instance; no range checks are made, so zero or negative counts pass
     * through unchanged.
     */
    public void setConfig(String roleId, String serverId, boolean isNeedShark, int initialMessageCount, int messageCountPerPage) {
        ImLogger.info("setConfig, roleId:" + roleId
                + ", serverId:" + serverId
                + ", isNeedShark:" + isNeedShark
                + ", initialMessageCount:" + initialMessageCount
                + ", messageCountPerPage:" + messageCountPerPage);
        ImSessionState.roleId = roleId;
        ImSessionState.serverId = serverId;
        ImSessionState.isNeedShark = isNeedShark;
        ImSessionState.initialMessageCount = initialMessageCount;
        ImSessionState.messageCountPerPage = messageCountPerPage;
    }

    @Override
    public void setConfig(GMIMConfig config) {
        ImLogger.info("setConfig, config:" + ImUtils.toJson(config));
        if (config == null) {
            return;
        }
        ImSessionState.roleId = config.roleID;
        ImSessionState.serverId = String.valueOf(config.serverID);
        ImSessionState.isNeedShark = config.isNeedShark;
        ImSessionState.initialMessageCount = config.initialMessageCount;
        ImSessionState.messageCountPerPage = config.messageCountPerPage;
        ImSessionState.filterEmptyConversation = config.filterEmptyConversation;
        ImSessionState.filterDissolvedGroup = config.filterDissolvedGroup;
        ImSessionState.filterSelfRemovedGroup = config.filterSelfRemovedGroup;
        // This is the same static throttleDelay that setBroadcastReceiveInterval writes, so
        // whichever of the two runs last wins.
        BroadcastConfig.throttleDelay = config.broadCastThrottleDelay;
        BroadcastConfig.pollingInterval = config.broadCastPollingInterval;
        BroadcastConfig.pollingIntervalWhenWsDisconnected = config.broadCastPollingIntervalWhenWSDisconnected;
        BroadcastConfig.pollingLimit = config.broadCastPollingLimit;
    }

    @Override
    public void addTokenListener(TokenListener tokenListener) {
        ImLogger.info("addTokenListener:" + tokenListener);
        ImSessionState.tokenListeners.add(tokenListener);
    }

    @Override
    public void removeTokenListener(TokenListener tokenListener) {
        ImLogger.info("removeTokenListener:" + tokenListener);
        ImSessionState.tokenListeners.remove(tokenListener);
    }

    @Override
    public void addSdkListener(SdkListener sdkListener) {
        ImLogger.info("addSdkListener:" + sdkListener);
        ImSessionState.sdkListeners.add(sdkListener);
    }

    @Override
    public void removeSdkListener(SdkListener sdkListener) {
        ImLogger.info("removeSdkListener:" + sdkListener);
        ImSessionState.sdkListeners.remove(sdkListener);
    }

    /**
     * Runs three checks in order and returns true only when all pass: init done, uid non-zero, not
     * already logged in. The first two failures also broadcast a failed login result through
     * ImSessionState; the already-logged-in case only gives the listener -1008, so login-result
     * observers hear nothing. Synchronized on the instance, so concurrent callers on one IMService
     * check one at a time.
     */
    private synchronized boolean loginPreCheck(long uid, IMRequestListener<Long> listener) {
        // 没有初始化
        if (!isInited()) {
            ImLogger.warn("loginPreCheck failed, not inited yet");
            ImSessionState.notifyLoginResult(false, uid);
            if (listener != null) {
                listener.onFailure(ModelConverter.errorInfo(IMConstants.CODE_UNKNOWN, "login failed, not inited yet"));
            }
            return false;
        }

        // uid不能为0
        if (uid == 0) {
            ImLogger.warn("loginPreCheck failed, uid=0");
            ImSessionState.notifyLoginResult(false, uid);
            if (listener != null) {
                listener.onFailure(ModelConverter.errorInfo(IMConstants.CODE_BAD_PARAMETER, "login failed, uid=0"));
            }
            return false;
        }

        // 已经登录了
        if (ImLoginManager.getInstance().isLoggedIn()) {
            ImLogger.warn("loginPreCheck failed, already login");
            if (listener != null) {
                listener.onFailure(ModelConverter.errorInfo(-1008, "login abort, already login"));
            }
            return false;
        }

        ImLogger.info("loginPreCheck pass");
        return true;
    }

    /**
     * Final login step shared by the direct-token and fetched-token paths; an empty or null token
     * fails with CODE_BAD_PARAMETER before any session state is changed.
     */
    private void realLogin(long uid, String token, IMRequestListener<Long> listener) {
        if (TextUtils.isEmpty(token)) {
            ImLogger.warn("realLogin failed, token empty");
            ImSessionState.notifyLoginResult(false, uid);
            if (listener != null) {
                listener.onFailure(ModelConverter.errorInfo(IMConstants.CODE_BAD_PARAMETER, "login failed, token empty"));
            }
            return;
        }

        ImLogger.info("realLogin, uid:" + uid);
        // 更新uid和token，开始登录
        ImSessionState.uid = uid;
        ImSessionState.token = token;
        ImLoginManager.getInstance().onLogin();
        // A false result from connecting does not fail the login; success is still notified below
        // either way.
        boolean isWsConnected = connectWebSocket();
        if (isWsConnected) {
            // 重新连接WS
            WebSocketManager.getInstance().reconnect();
        }

        // 通知登录结果
        ImSessionState.notifyLoginResult(true, uid);
        // The cache is cleared after login-result observers are told of success and before the
        // caller's listener runs.
        ImSessionState.clearCache();
        if (listener != null) {
            listener.onSuccess(uid);
        }
    }

    /**
     * Overload with no listener; failures then show only in logs and the login-result
     * notification.
     */
    public void login(Context context, long uid, String token) {
        login(context, uid, token, null);
    }

    @Override
    public void login(Context context, long uid, String token, IMRequestListener<Long> listener) {
        ImLogger.info("login, uid:" + uid + ", listener:" + listener);
        boolean ok = loginPreCheck(uid, listener);
        if (ok) {
            realLogin(uid, token, listener);
        }
    }

    @Override
    public void login(long uid, IMRequestListener<Long> listener) {
        ImLogger.info("login, uid:" + uid + ", sNeedLoginUid:" + sNeedLoginUid + ", listener:" + listener);
        boolean ok = loginPreCheck(uid, listener);
        if (!ok) {
            return;
        }

        // uid相同的时候，拦截掉新的请求
        if (sNeedLoginUid != 0 && uid == sNeedLoginUid) {
            ImLogger.warn("login, find same uid already in progress");
            if (listener != null) {
                listener.onFailure(ModelConverter.errorInfo(-1009, "login already in progress"));
            }
            return;
        }

        ImSessionState.loginInProgress = true;
        fetchTokenAndLogin(uid, listener);
    }

    /**
     * Public entry that skips loginPreCheck, so a caller using it directly must ensure init and
     * login state. It records uid as the pending login before starting the fetch; the callback
     * compares that record with its own uid to drop stale results.
     */
    public void fetchTokenAndLogin(long uid, IMRequestListener<Long> listener) {
        ImLogger.info("fetchTokenAndLogin, uid:" + uid);

        sNeedLoginUid = uid;
        TokenFetcher.fetch(uid, new TokenFetcher.Callback() {
            @Override
            public void onTokenFetched(long fetchedUid, TokenResponse response) {
                // uid被重置为0了，则登录结束不执行
                if (sNeedLoginUid == 0) {
                    ImLogger.warn("fetchTokenAndLogin onFetchToken, find sNeedLoginUid=0");
                    if (listener != null) {
                        listener.onFailure(ModelConverter.errorInfo(IMConstants.CODE_UNKNOWN, "uid set to 0 after token fetching"));
                    }
                    return;
                }

                // A mismatch means a newer login replaced the pending uid during this fetch;
                // returning here, before the reset at the end, leaves that newer login's pending
                // uid intact.
                if (uid != sNeedLoginUid) {
                    ImLogger.warn("fetchTokenAndLogin onFetchToken, find uid changed, uid:" + uid + ", sNeedLoginUid:" + sNeedLoginUid);
                    if (listener != null) {
                        listener.onFailure(ModelConverter.errorInfo(IMConstants.CODE_UNKNOWN, "uid changed during token fetching"));
                    }
                    return;
                }

                // 拿token成功了，则通知登录
                if (response != null && response.isSuccess()) {
                    // The fetched token goes through realLogin, which repeats the empty-token
                    // check.
                    realLogin(uid, response.data.token, listener);
                } else {
                    ImSessionState.notifyLoginResult(false, uid);
                    if (listener != null) {
                        // A null response maps to CODE_UNKNOWN; otherwise the server code is
                        // translated by mapTokenError.
                        int code = IMConstants.CODE_UNKNOWN;
                        if (response != null) {
                            code = IMConstants.mapTokenError(response.code);
                        }
                        listener.onFailure(ModelConverter.errorInfo(code, "login failed, fetch token failed"));
                    }
                }

                // Clearing the pending uid after either outcome lets the same uid log in again;
                // the two early returns above do not reach this line.
                sNeedLoginUid = 0;
            }
        });
    }

    @Override
    public void logout() {
        sNeedLoginUid = 0;
        boolean isLogin = ImLoginManager.getInstance().isLoggedIn();
        ImLogger.info("logout, isLogin:" + isLogin);
        if (isLogin) {
            ImLoginManager.getInstance().onLogout();
            ConversationListManager.getInstance().clear();
            BroadcastConfig.getInstance().clear();
            ImSessionState.uid = 0;
            ImSessionState.token = "";
            ImSessionState.reset();
        }

        disconnectWebSocket();
        WebSocketManager.release();
    }

    @Override
    public void setLogOpen(boolean open) {
        ImLogger.info("setLogOpen:" + open);
        ImInitConfig initConfig = ImLoginManager.getInstance().getConfig();
        if (initConfig != null) {
            initConfig.debug = open;
            initConfig.logEnabled = open;
            initConfig.releaseMode = !open;
        }
        LogController.setEnabled(open);
        ImLoginManager.getInstance().setLogConfig(!open ? ImSessionState.releaseLogConfig : null);
    }

    /**
     * Stored through ImSessionState.setBehavior; this class does not read it back.
     */
    public void setIMBehavior(IMBehavior behavior) {
        ImLogger.info("setIMBehavior:" + behavior);
        ImSessionState.setBehavior(behavior);
    }

    @Override
    public long getCurrentUid() {
        return ImSessionState.uid;
    }

    public int getAppId() {
        return ImSessionState.getAppInfo().getAppId();
    }

    @Override
    public void refreshToken(Context context, String token) {
        if (!isInited()) {
            ImLogger.warn("refreshToken, not inited yet");
            return;
        }

        if (!ImLoginManager.getInstance().isLoggedIn()) {
            ImLogger.warn("refreshToken, not login");
            return;
        }

        ImLogger.info("refreshToken");
        // The token is written before connectWebSocket because that method copies
        // ImSessionState.token into the WebSocketConfig.
        ImSessionState.token = token;
        connectWebSocket();
        ImLoginManager.getInstance().refreshToken();
    }

    /**
     * Returns false when not inited or not logged in, otherwise whatever refreshTokenIfNeeded
     * returns; unlike the other refreshToken it does not touch the websocket.
     */
    public boolean refreshToken() {
        if (!isInited()) {
            ImLogger.warn("refreshToken, not inited yet");
            return false;
        }

        if (!ImLoginManager.getInstance().isLoggedIn()) {
            ImLogger.warn("refreshToken, not login");
            return false;
        }

        ImLogger.info("refreshToken");
        return ImSessionState.refreshTokenIfNeeded();
    }

    @Override
    public boolean connectWebSocket() {
        if (imConfig == null) {
            ImLogger.warn("connectWebSocket, imConfig is null");
            return false;
        }

        if (ImSessionState.uid <= 0) {
            ImLogger.warn("connectWebSocket, uid <= 0");
            return false;
        }

        ImLogger.info("connectWebSocket");
        // The host is chosen only by the mIsBoe flag of the SDK config fetched here, then wrapped
        // as a single-element host list.
        String wsHost = (ModuleManager.INSTANCE.getService(IMainInternalService.class)
                .getSdkConfig().mIsBoe) ? imConfig.wsHostBoe : imConfig.wsHost;
        WebSocketConfig webSocketConfig = new WebSocketConfig();
        // Install id and device id pass through safeString, so an empty value is sent as
        // "unknown".
        webSocketConfig.installId = safeString(ModuleManager.INSTANCE.getService(IMainInternalService.class)
                .getInstallId());
        webSocketConfig.fpid = imConfig.fpid;
        webSocketConfig.aid = imConfig.aid;
        webSocketConfig.appKey = imConfig.appKey;
        webSocketConfig.hosts = Collections.singletonList(wsHost);
        webSocketConfig.deviceId = safeString(ModuleManager.INSTANCE.getService(IMainInternalService.class)
                .getDeviceId());
        webSocketConfig.token = ImSessionState.token;
        return WebSocketManager.getInstance().connect(imConfig.aid, webSocketConfig);
    }

    public void connectWebSocket(Context context) {
        connectWebSocket();
    }

    /**
     * Maps null or "" to the literal "unknown"; any other string, including one of only spaces, is
     * returned as is.
     */
    private String safeString(String str) {
        return TextUtils.isEmpty(str) ? "unknown" : str;
    }

    @Override
    public void disconnectWebSocket() {
        ImLogger.info("disconnectWebSocket");
        WebSocketManager.getInstance().disconnect();
    }

    @Override
    public boolean isWebSocketConnected() {
        boolean connected = WebSocketManager.isConnected();
        ImLogger.info("isWebSocketConnected:" + connected);
        return connected;
    }

    /**
     * Global flag in ImSessionState; this class only stores and returns it.
     */
    public void setReverseMessageOrder(boolean reversed) {
        ImLogger.info("setReverseMessageOrder:" + reversed);
        ImSessionState.reverseMessageOrder = reversed;
    }

    public boolean isReverseMessageOrder() {
        return ImSessionState.reverseMessageOrder;
    }

    /**
     * Full observers go to ConversationObserverRegistry while simple observers go to
     * ConversationListManager, so unregistering must use the same overload, and the same data
     * source, as registering.
     */
    public void registerConversationObserver(IIMConversationObserver observer) {
        ImLogger.info("registerConversationObserver:" + observer);
        ConversationObserverRegistry.register(observer);
    }

    public void unregisterConversationObserver(IIMConversationObserver observer) {
        ImLogger.info("unregisterConversationObserver:" + observer);
        ConversationObserverRegistry.unregister(observer);
    }

    /**
     * Without a data source id the observer goes to ConversationListManager's default list; the
     * dataSourceId overloads below keep observers per data source.
     */
    public void registerConversationObserver(IIMSimpleConversationObserver observer) {
        ImLogger.info("registerConversationObserver simple:" + observer);
        ConversationListManager.getInstance().addObserver(observer);
    }

    public void unregisterConversationObserver(IIMSimpleConversationObserver observer) {
        ImLogger.info("unregisterConversationObserver simple:" + observer);
        ConversationListManager.getInstance().removeObserver(observer);
    }

    @Override
    public void registerConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        ImLogger.info("registerConversationObserver simple, dataSourceId:" + dataSourceId + ", observer:" + observer);
        ConversationListManager.getInstance().addObserver(dataSourceId, observer);
    }

    @Override
    public void unregisterConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        ImLogger.info("unregisterConversationObserver simple, dataSourceId:" + dataSourceId + ", observer:" + observer);
        ConversationListManager.getInstance().removeObserver(dataSourceId, observer);
    }

    public void syncConversationList() {
        ImLogger.info("syncConversationList");
        ConversationManager.getInstance().syncList();
    }

    @Override
    public String initWithInboxes(List<Long> inboxes) {
        ImLogger.info("initWithInboxes:" + ImUtils.toJson(inboxes));
        return ConversationListManager.getInstance().initWithInboxes(inboxes);
    }

    /**
     * Reads the "dataSource_all" source, the same key the default count and position methods use,
     * so the three agree; isSort is passed through.
     */
    public List<IMConversation> getConversationList(boolean isSort) {
        List<IMConversation> conversations = ConversationListManager.getInstance().getConversationList("dataSource_all", isSort);
        ImLogger.info("getConversationList, sort:" + isSort + ", result:" + (conversations == null ? null : conversations.size()));
        return conversations;
    }

    /**
     * Lists for a named data source are always requested sorted.
     */
    public List<IMConversation> getConversationList(String dataSourceId) {
        List<IMConversation> conversations = ConversationListManager.getInstance().getConversationList(dataSourceId, true);
        ImLogger.info("getConversationList, dataSourceId:" + dataSourceId + ", result:" + (conversations == null ? null : conversations.size()));
        return conversations;
    }

    @Override
    public IMConversation getConversation(String conversationId) {
        ImLogger.info("getConversation:" + conversationId);
        ConversationEntity entity = ConversationManager.getInstance().getConversation(conversationId);
        return ModelConverter.toConversation(entity);
    }

    @Override
    public void getConversationAsync(final int inbox, final String conversationId, final int cType, final IMRequestListener<IMConversation> listener) {
        ImLogger.info("getConversationAsync, inbox:" + inbox + ", cid:" + conversationId + ", cType:" + cType);
        getConversation(inbox, conversationId, cType, false, listener);
    }

    /**
     * Resolves a conversation locally first, then by type. Every path ends in listener.onSuccess,
     * with null for a miss, failed load or failed fetch, and onFailure is never called, so callers
     * must treat null as not found. Broadcast types are never fetched; types other than broadcast
     * and single go to ConversationRequest with both the string id and its parsed long id.
     */
    private void getConversation(final int inbox, final String conversationId, final int cType, final boolean create, final IMRequestListener<IMConversation> listener) {
        ImLogger.info("inner getConversation, inbox:" + inbox + ", cid:" + conversationId + ", cType:" + cType);
        ConversationManager.getInstance().loadConversation(conversationId, new ResultCallback<ConversationEntity>() {
            @Override
            public void onSuccess(final ConversationEntity entity) {
                if (entity != null) {
                    if (listener != null) {
                        listener.onSuccess(ModelConverter.toConversation(entity));
                    }
                } else if (cType == ConversationTypeConst.Type.BROADCAST) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else if (cType == ConversationTypeConst.Type.SINGLE) {
                    // For cType 1 a remote fetch happens only when create is true and the id
                    // parses; toLongId returning -1 yields null.
                    if (!create) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        long parsedId = ImUtils.toLongId(conversationId);
                        if (parsedId == -1) {
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        } else {
                            // The single-chat fetch keys the request with
                            // DraftStore.toKey(conversationId) rather than the raw id; a fetch
                            // failure is reported as a null success.
                            ConversationManager.getInstance().fetchConversation(inbox, DraftStore.toKey(conversationId), new ResultCallback<ConversationEntity>() {
                                @Override
                                public void onSuccess(ConversationEntity data) {
                                    if (listener != null) {
                                        listener.onSuccess(ModelConverter.toConversation(data));
                                    }
                                }

                                @Override
                                public void onFailure(ImError error) {
                                    if (listener != null) {
                                        listener.onSuccess(null);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    ConversationRequest.getInstance().fetchConversation(inbox, conversationId, ImUtils.toLongId(conversationId), cType, new ResultCallback<ConversationEntity>() {
                        @Override
                        public void onSuccess(ConversationEntity data) {
                            if (listener != null) {
                                listener.onSuccess(ModelConverter.toConversation(data));
                            }
                        }

                        @Override
                        public void onFailure(ImError error) {
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                            // The caller already has null by this point;
                            // ConversationChecker.isConversationValid then runs in the background
                            // with no callback, so its result is not delivered back here.
                            AsyncTaskRunner.run(new AsyncTask<Boolean>() {
                                @Override
                                public Boolean runInBackground() {
                                    return ConversationChecker.isConversationValid(conversationId);
                                }
                            }, null);
                        }
                    });
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }
        });
    }

    /**
     * Counts entries of "dataSource_all"; a null list counts as 0.
     */
    public int getConversationCount() {
        int count = getConversationCount("dataSource_all");
        ImLogger.info("getConversationCount, count:" + count);
        return count;
    }

    @Override
    public int getConversationCount(String dataSourceId) {
        // The count is the size of the id list ConversationListManager already holds for that
        // source, not a fresh query.
        List<ConversationEntity> entityList = ConversationListManager.getInstance().getConversationIds(dataSourceId);
        int count = entityList == null ? 0 : entityList.size();
        ImLogger.info("getConversationCount, dataSourceId:" + dataSourceId + ", count:" + count);
        return count;
    }

    public IMConversation getConversationByPosition(int pos) {
        ImLogger.info("getConversationByPosition, position:" + pos);
        return getConversationByPosition("dataSource_all", pos);
    }

    @Override
    public IMConversation getConversationByPosition(String dataSourceId, int position) {
        ImLogger.info("getConversationByPosition, dataSourceId:" + dataSourceId + ", position:" + position);
        if (position < 0) {
            ImLogger.info("getConversationByPosition, position<0");
            return null;
        }
        List<ConversationEntity> conversationIdList = ConversationListManager.getInstance().getConversationIds(dataSourceId);
        if (conversationIdList == null || conversationIdList.isEmpty()) {
            ImLogger.info("getConversationByPosition, conversationIdList empty");
            return null;
        }
        if (position >= conversationIdList.size()) {
            ImLogger.info("getConversationByPosition, position >= conversationIdList.size()");
            return null;
        }
        IMConversation conversation = ModelConverter.toConversation(conversationIdList.get(position));
        ImLogger.info("getConversationByPosition, result cid:" + (conversation == null ? null : conversation.conversationId));
        return conversation;
    }

    @Override
    public void saveDraft(String draft, String conversationId) {
        ImLogger.info("saveDraft:" + draft);
        DraftStore.save(conversationId, draft);
    }

    @Override
    public void markRead(String conversationId) {
        ImLogger.info("markRead, cid:" + conversationId);
        ConversationManager.getInstance().markRead(conversationId);
    }

    @Override
    public void markRead(final String conversationId, String msgUuid, final IMRequestListener<Boolean> listener) {
        ImLogger.info("markRead, cid:" + conversationId + ", msgUuid:" + msgUuid);
        getMessage(conversationId, msgUuid, new IMRequestListener<IMMessage>() {
            @Override
            public void onSuccess(IMMessage result) {
                if (result == null) {
                    IMErrorInfo errorInfo = new IMErrorInfo();
                    errorInfo.code = -1002;
                    listener.onFailure(errorInfo);
                } else {
                    ConversationManager.getInstance().markRead(conversationId, result.index);
                    listener.onSuccess(true);
                }
            }

            @Override
            public void onFailure(IMErrorInfo error) {
                listener.onFailure(error);
            }
        });
    }

    @Override
    public void updateConversation(String conversationId, ConversationOpListener listener) {
        ImLogger.info("updateConversation, cid:" + conversationId);
        ConversationRequest.getInstance().updateConversation(conversationId, new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationName(String conversationId, String name, Map<String, String> ext, ConversationOpListener listener) {
        ImLogger.info("setConversationName, cid:" + conversationId);
        ConversationOpCallback callback = new ConversationOpCallback(listener);
        callback.setOperationName("setConvName");
        // ext goes through ImUtils.convertExt, the same conversion used by the desc, icon and
        // notice setters.
        ConversationRequest.getInstance().setName(conversationId, name, ImUtils.convertExt(ext), callback);
    }

    @Override
    public void setConversationDesc(String conversationId, String desc, Map<String, String> ext, ConversationOpListener listener) {
        ImLogger.info("setConversationDesc, cid:" + conversationId);
        ConversationRequest.getInstance().setDesc(conversationId, desc, ImUtils.convertExt(ext), new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationIcon(String conversationId, String icon, Map<String, String> ext, ConversationOpListener listener) {
        ImLogger.info("setConversationIcon, cid:" + conversationId);
        ConversationRequest.getInstance().setIcon(conversationId, icon, ImUtils.convertExt(ext), new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationNotice(String conversationId, String notice, Map<String, String> ext, ConversationOpListener listener) {
        ImLogger.info("setConversationNotice, cid:" + conversationId);
        ConversationRequest.getInstance().setNotice(conversationId, notice, ImUtils.convertExt(ext), new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationLocalExt(final String conversationId, Map<String, String> localExt, final ConversationOpListener listener) {
        ImLogger.info("setConversationLocalExt, cid:" + conversationId);
        DraftStore.saveLocalExt(conversationId, localExt, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), getConversation(conversationId));
                }
            }
        });
    }

    @Override
    public void setConversationCoreExt(String conversationId, Map<String, String> coreExt, ConversationOpListener listener) {
        ImLogger.info("setConversationCoreExt, cid:" + conversationId);
        if (getConversation(conversationId) == null) {
            if (listener != null) {
                listener.onResult(new ConversationOpResult(-1001), null);
            }
            return;
        }
        ConversationRequest.getInstance().setCoreExt(conversationId, coreExt, new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationSettingExt(String conversationId, Map<String, String> settingExt, ConversationOpListener listener) {
        ImLogger.info("setConversationSettingExt, cid:" + conversationId);
        if (getConversation(conversationId) == null) {
            if (listener != null) {
                listener.onResult(new ConversationOpResult(-1001), null);
            }
            return;
        }
        ConversationRequest.getInstance().setSettingExt(conversationId, settingExt, new ConversationOpCallback(listener));
    }

    @Override
    public void createConversation(int inboxType, int conversationType, List<Long> memberList, String bizIdentity, Map<String, String> coreExt, ConversationOpListener listener) {
        ImLogger.info("createConversation, inbox:" + inboxType + ", convType:" + conversationType
                + ", ids:" + ImUtils.toJson(memberList) + ", uniqueId:" + bizIdentity + ", map:" + ImUtils.toJson(coreExt));
        if (memberList != null && !memberList.contains(getCurrentUid())) {
            memberList.add(getCurrentUid());
        }
        CreateConversationRequest request = new CreateConversationRequest();
        request.inboxType = inboxType;
        request.conversationType = conversationType;
        request.members = memberList;
        request.uniqueId = bizIdentity;
        request.ext = coreExt;
        ConversationOpCallback callback = new ConversationOpCallback(listener);
        // The operation name is set for every type except single.
        if (conversationType != ConversationTypeConst.Type.SINGLE) {
            callback.setOperationName("createConv");
        }
        ConversationRequest.getInstance().create(request, callback);
    }

    @Override
    public void deleteConversation(String conversationId, final boolean localOnly, final IMRequestListener<Boolean> listener) {
        ImLogger.info("deleteConversation:" + conversationId + ", localOnly:" + localOnly);
        final long startTime = System.currentTimeMillis();
        ConversationRequest.getInstance().delete(conversationId, localOnly, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    listener.onSuccess(true);
                }
                if (!localOnly) {
                    ImReporter.report("deleteConv", true,
                            System.currentTimeMillis() - startTime, null);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
                if (!localOnly) {
                    ImReporter.report("deleteConv", error,
                            System.currentTimeMillis() - startTime);
                }
            }
        });
    }

    @Override
    public void clearConversationMsg(String conversationId, final IMRequestListener<Boolean> listener) {
        ImLogger.info("clearConversationMsg:" + conversationId);
        ConversationManager.getInstance().clearMessages(conversationId, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        });
    }

    @Override
    public void addMembers(String conversationId, List<Long> memberList, Map<String, String> reason, final IMRequestListener<List<IMMember>> listener) {
        ImLogger.info("addMembers, conversationId:" + conversationId + ", ids:" + ImUtils.toJson(memberList) + ", map:" + ImUtils.toJson(reason));
        final long startTime = System.currentTimeMillis();
        ConversationRequest.getInstance().addMembers(conversationId, memberList, reason, new ResultCallback<List<MemberEntity>>() {
            @Override
            public void onSuccess(List<MemberEntity> data) {
                if (listener != null) {
                    listener.onSuccess(ModelConverter.toMemberList(data));
                }
                ImReporter.report("addMember", true,
                        System.currentTimeMillis() - startTime, null);
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
                ImReporter.report("addMember", error,
                        System.currentTimeMillis() - startTime);
            }
        });
    }

    @Override
    public void joinGroup(final int inboxType, final String conversationId, Map<String, String> ext, final IMRequestListener<IMMember> listener) {
        final long uid = getCurrentUid();
        // shortId comes from parsing the string id and is reused for both the join and the
        // follow-up fetch.
        final long shortId = ImUtils.toLongId(conversationId);
        final int role = 2;
        ImLogger.info("joinGroup, inboxType:" + inboxType + ", conversationId:" + conversationId
                + ", map:" + ImUtils.toJson(ext) + ", currentUid:" + uid);
        final long startTime = System.currentTimeMillis();
        ConversationRequest.getInstance().joinConversation(conversationId, shortId, Collections.singletonList(uid), role, inboxType, ext, new ResultCallback<List<MemberEntity>>() {
            @Override
            public void onSuccess(List<MemberEntity> data) {
                if (data != null && !data.isEmpty()) {
                    ImReporter.report("joinGroupConv", true,
                            System.currentTimeMillis() - startTime, null);
                    final IMMember imMember = ModelConverter.toMember(data.get(0));
                    ConversationRequest.getInstance().fetchConversation(inboxType, conversationId, shortId, ConversationTypeConst.Type.GROUP, new ResultCallback<ConversationEntity>() {
                        @Override
                        public void onSuccess(ConversationEntity data) {
                            if (listener != null) {
                                listener.onSuccess(imMember);
                            }
                        }

                        @Override
                        public void onFailure(ImError error) {
                            if (listener != null) {
                                listener.onSuccess(imMember);
                            }
                        }
                    });
                } else if (listener != null) {
                    IMErrorInfo errorInfo = new IMErrorInfo();
                    errorInfo.code = IMConstants.CODE_UNKNOWN;
                    listener.onFailure(errorInfo);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
                ImReporter.report("joinGroupConv", error,
                        System.currentTimeMillis() - startTime);
            }
        });
    }

    @Override
    public void removeMembers(String conversationId, List<Long> memberList, Map<String, String> reason, final IMRequestListener<List<IMMember>> listener) {
        ImLogger.info("removeMembers, conversationId:" + conversationId + ", ids:" + ImUtils.toJson(memberList) + ", map:" + ImUtils.toJson(reason));
        final long startTime = System.currentTimeMillis();
        ConversationRequest.getInstance().removeMembers(conversationId, memberList, reason, new ResultCallback<List<MemberEntity>>() {
            @Override
            public void onSuccess(List<MemberEntity> data) {
                if (listener != null) {
                    listener.onSuccess(ModelConverter.toMemberList(data));
                }
                ImReporter.report("removeMember", true,
                        System.currentTimeMillis() - startTime, null);
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
                ImReporter.report("removeMember", error,
                        System.currentTimeMillis() - startTime);
            }
        });
    }

    @Override
    public void leaveConversation(String conversationId, final ConversationOpListener listener) {
        ImLogger.info("leaveConversation, conversationId:" + conversationId);
        final long startTime = System.currentTimeMillis();
        ConversationRequest.getInstance().leave(conversationId, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }
                ImReporter.report("leaveConv", true,
                        System.currentTimeMillis() - startTime, null);
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(ModelConverter.toOpResult(error), null);
                }
                ImReporter.report("leaveConv", error,
                        System.currentTimeMillis() - startTime);
            }
        });
    }

    @Override
    public void dissolveConversation(String conversationId, final ConversationOpListener listener) {
        ImLogger.info("dissolveConversation, conversationId:" + conversationId);
        final long startTime = System.currentTimeMillis();
        ConversationRequest.getInstance().dissolve(conversationId, ImSessionState.filterDissolvedGroup, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }
                ImReporter.report("dismissConv", true,
                        System.currentTimeMillis() - startTime, null);
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(ModelConverter.toOpResult(error), null);
                }
                ImReporter.report("dismissConv", error,
                        System.currentTimeMillis() - startTime);
            }
        });
    }

    @Override
    public void setMemberRole(String conversationId, long memberId, int role, final ConversationOpListener listener) {
        ImLogger.info("setMemberRole, conversationId:" + conversationId + ", id:" + memberId + ", role:" + role);
        ConversationRequest.getInstance().setMemberRole(conversationId, memberId, role, null, new ResultCallback<MemberEntity>() {
            @Override
            public void onSuccess(MemberEntity data) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(ModelConverter.toOpResult(error), null);
                }
            }
        });
    }

    @Override
    public void setMemberName(String conversationId, long memberId, String name, final ConversationOpListener listener) {
        ImLogger.info("setMemberName, conversationId:" + conversationId + ", id:" + memberId + ", name:" + name);
        ConversationRequest.getInstance().setMemberName(conversationId, memberId, name, null, new ResultCallback<MemberEntity>() {
            @Override
            public void onSuccess(MemberEntity data) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(ModelConverter.toOpResult(error), null);
                }
            }
        });
    }

    @Override
    public void setConversationMute(String conversationId, boolean mute, final ConversationOpListener listener) {
        ImLogger.info("setConversationMute, conversationId:" + conversationId + ", mute:" + mute);
        ConversationRequest.getInstance().setMute(conversationId, mute, new ConversationOpCallback(listener));
    }

    @Override
    public void getConversationMembers(final String conversationId, final IMRequestListener<List<IMMember>> listener) {
        ImLogger.info("getConversationMembers, conversationId:" + conversationId);
        AsyncTaskRunner.run(new AsyncTask<List<MemberEntity>>() {
            @Override
            public List<MemberEntity> runInBackground() {
                return MemberQuery.queryMembers(conversationId);
            }
        }, new AsyncCallback<List<MemberEntity>>() {
            @Override
            public void onResult(List<MemberEntity> result) {
                if (listener != null) {
                    listener.onSuccess(ModelConverter.toMemberList(result));
                }
            }
        });
    }

    /**
     * Same call as markRead(String).
     */
    public void setConversationRead(String conversationId) {
        ImLogger.info("setConversationRead, conversationId:" + conversationId);
        ConversationManager.getInstance().markRead(conversationId);
    }

    /**
     * Defaults mode and readCount to 0, which makes innerInitMessageList load the latest messages.
     */
    public int enterChatRoom(final String conversationId, IIMMessageObserver observer) {
        return enterChatRoom(conversationId, 0, 0, observer);
    }

    /**
     * Loads the conversation, then attaches the observer to that conversation's MessageModel and
     * starts the first load. Returns 0 at once because the work is asynchronous; a load failure or
     * a missing model leaves the observer unattached, with at most a log line.
     */
    public int enterChatRoom(final String conversationId, final int mode, final int readCount, IIMMessageObserver observer) {
        ImLogger.info("enterChatRoom, conversationId:" + conversationId + ", mode:" + mode + ", offset:" + readCount);
        ConversationManager.getInstance().loadConversation(conversationId, new ResultCallback<ConversationEntity>() {
            @Override
            public void onSuccess(ConversationEntity data) {
                MessageModel messageModel = MessageModelManager.getModel(conversationId);
                if (messageModel == null) {
                    ImLogger.warn("enterChatRoom get null MessageModel");
                    return;
                }
                messageModel.addObserver(new MessageObserverHolder(conversationId, observer));
                innerInitMessageList(messageModel, mode, readCount);
            }

            @Override
            public void onFailure(ImError error) {
            }
        });
        return 0;
    }

    public int enterChatRoom(final String conversationId, IIMSimpleMessageObserver observer) {
        return enterChatRoom(conversationId, 0, 0, observer);
    }

    @Override
    public int enterChatRoom(final String conversationId, final int mode, final int readCount, IIMSimpleMessageObserver observer) {
        ImLogger.info("enterChatRoom simple, conversationId:" + conversationId + ", mode:" + mode + ", offset:" + readCount);
        ConversationManager.getInstance().loadConversation(conversationId, new ResultCallback<ConversationEntity>() {
            @Override
            public void onSuccess(ConversationEntity data) {
                MessageModel messageModel = MessageModelManager.getModel(conversationId);
                if (messageModel == null) {
                    ImLogger.warn("enterChatRoom get null MessageModel");
                    return;
                }
                messageModel.addObserver(new MessageObserverHolder(conversationId, observer));
                innerInitMessageList(messageModel, mode, readCount);
            }

            @Override
            public void onFailure(ImError error) {
            }
        });
        return 0;
    }

    /**
     * Sets the first page size from ImSessionState.initialMessageCount, then picks a start. Mode
     * 0, no conversation, no unread messages, or a read index equal to the last message index all
     * load the latest page; otherwise it loads around the read index using readCount. Example:
     * mode 1, 5 unread, read index 10, last index 15 calls loadAround(10, readCount).
     */
    private void innerInitMessageList(@NonNull MessageModel messageModel, int mode, int readCount) {
        ImLogger.info("innerInitMessageList, mode:" + mode + ", offset:" + readCount);
        messageModel.setInitialCount(ImSessionState.initialMessageCount);
        ConversationEntity conversationEntity = messageModel.getConversation();
        if (conversationEntity == null) {
            messageModel.loadLatest();
            return;
        }
        boolean loadBottom = mode == 0;
        if (!loadBottom) {
            loadBottom = conversationEntity.getUnreadCount() == 0 || conversationEntity.getReadIndex() == conversationEntity.getLastMessageIndex();
        }
        if (loadBottom) {
            messageModel.loadLatest();
        } else {
            messageModel.loadAround(messageModel.getConversation().getReadIndex(), readCount);
        }
    }

    @Override
    public void exitChatRoom(String conversationId) {
        ImLogger.info("exitChatRoom, conversationId:" + conversationId);
        MessageModelManager.exitRoom(conversationId);
    }

    public void resumeChatRoom(String conversationId) {
        ImLogger.info("resumeChatRoom, conversationId:" + conversationId);
        MessageModelManager.resumeRoom(conversationId);
    }

    public void stopChatRoom(String conversationId) {
        ImLogger.info("stopChatRoom, conversationId:" + conversationId);
        MessageModelManager.stopRoom(conversationId);
    }

    public List<IMMessage> getMessageList(String conversationId) {
        List<IMMessage> messageList = MessageModelManager.getMessageList(conversationId);
        ImLogger.info("getMessageList, conversationId:" + conversationId + ", messages:" + (messageList == null ? null : messageList.size()));
        return messageList;
    }

    public void loadOldMessages(String conversationId) {
        ImLogger.info("loadOldMessages, conversationId:" + conversationId);
        MessageModelManager.loadOlder(conversationId);
    }

    @Override
    public void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener) {
        ImLogger.info("loadOldMessages with listener, conversationId:" + conversationId);
        int code = MessageModelManager.loadOlder(conversationId);
        if (listener != null) {
            if (code == 0) {
                listener.onSuccess(true);
            } else {
                listener.onFailure(ModelConverter.errorInfo(code, ""));
            }
        }
    }

    public void loadNewMessages(String conversationId) {
        ImLogger.info("loadNewMessages, conversationId:" + conversationId);
        MessageModelManager.loadNewer(conversationId);
    }

    @Override
    public void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener) {
        ImLogger.info("loadNewMessages with listener, conversationId:" + conversationId);
        int code = MessageModelManager.loadNewer(conversationId);
        if (listener != null) {
            if (code == 0) {
                listener.onSuccess(true);
            } else {
                listener.onFailure(ModelConverter.errorInfo(code, ""));
            }
        }
    }

    /**
     * Loads the message by uuid through MessageModelManager and converts it; markRead builds on
     * this, and resend, recall and delete start from the same loadMessage call.
     */
    public void getMessage(String conversationId, String uuid, final IMRequestListener<IMMessage> listener) {
        ImLogger.info("getMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelManager.loadMessage(conversationId, uuid, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage data) {
                if (listener != null) {
                    listener.onSuccess(ModelConverter.toIMMessage(data));
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        });
    }

    @Override
    public IMMessage getLoadMessage(String conversationId, String uuid) {
        ImLogger.info("getLoadMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        return ModelConverter.toIMMessage(MessageModelManager.findMessage(conversationId, uuid));
    }

    @Override
    public String sendMessage(String conversationId, MsgSendData msgSendData, MsgOpListener listener) {
        BroadcastMessage broadcastMessage = constructMessage(conversationId, msgSendData, listener);
        if (broadcastMessage == null) {
            ImLogger.warn("sendMessage constructed msg is null, conversationId:" + conversationId);
            return null;
        }

        // msgSendData is non-null here, since constructMessage returns null for a null one.
        if (msgSendData.skipRealSend) {
            ImLogger.info("sendMessage, skipRealSend");
            broadcastMessage.setMsgStatus(2);
            MessageModel.add(broadcastMessage, new MessageSendCallback(broadcastMessage, listener));
            return broadcastMessage.getUuid();
        } else {
            return innerSendMessage(conversationId, broadcastMessage, msgSendData.mediaMsgUploadListener, listener);
        }
    }

    public String sendMessage(String conversationId, IMMessage message, MediaMsgUploadListener progressListener, MsgOpListener listener) {
        // Sends a prebuilt IMMessage; a failed conversion reports code 2 and returns null, and no
        // local conversation lookup is made before the send path.
        BroadcastMessage broadcastMessage = ModelConverter.toBroadcastMessage(message);
        if (broadcastMessage == null) {
            ImLogger.warn("sendMessage constructed msg is null, conversationId:" + conversationId);
            if (listener != null) {
                listener.onResult(new MsgOpResult(2, 0, "constructed msg is null"), null);
            }
            return null;
        }
        return innerSendMessage(conversationId, broadcastMessage, progressListener, listener);
    }

    @Override
    public void sendMessage(final int inbox, final String conversationId, final int cType, final MsgSendData msgSendData, final MsgOpListener listener) {
        ImLogger.info("sendMessage, inbox:" + inbox + ", cId:" + conversationId + ", cType:" + cType);
        getConversation(inbox, conversationId, cType, true, new IMRequestListener<IMConversation>() {
            @Override
            public void onSuccess(IMConversation result) {
                sendMessage(conversationId, msgSendData, listener);
            }

            @Override
            public void onFailure(IMErrorInfo error) {
            }
        });
    }

    /**
     * Same as above for a prebuilt IMMessage; here an unknown conversation is only caught on the
     * attachment path of innerSendMessage.
     */
    public void sendMessage(final int inbox, final String conversationId, final int cType,
                            final IMMessage message, final MediaMsgUploadListener progressListener, final MsgOpListener listener) {
        ImLogger.info("sendMessage, inbox:" + inbox + ", cId:" + conversationId + ", cType:" + cType);
        getConversation(inbox, conversationId, cType, true, new IMRequestListener<IMConversation>() {
            @Override
            public void onSuccess(IMConversation result) {
                sendMessage(conversationId, message, progressListener, listener);
            }

            @Override
            public void onFailure(IMErrorInfo error) {
            }
        });
    }

    /**
     * Returns the uuid at once; the outcome reaches the listener later through
     * MessageSendCallback. Messages without attachments are prepared and sent directly. Messages
     * with attachments are first added locally, then uploaded, and sent only after upload success;
     * an upload failure updates the stored message instead.
     */
    private String innerSendMessage(String conversationId, BroadcastMessage message, MediaMsgUploadListener progressListener, MsgOpListener listener) {
        if (message == null) {
            return null;
        }
        ImLogger.info("innerSendMessage, conversationId:" + conversationId + ", uuid:" + message.getUuid());
        final MessageSendCallback sendCallback = new MessageSendCallback(message, listener);

        List attachments = message.getAttachments();
        if (attachments == null || attachments.isEmpty()) {
            // prepare is called right before every MessageModel.send in this class, on all three
            // send paths.
            sendCallback.prepare();
            MessageModel.send(message, sendCallback);
        } else {
            MessageModel.add(message, new ResultCallback<BroadcastMessage>() {
                @Override
                public void onSuccess(BroadcastMessage data) {
                    ConversationEntity conversationEntity = ConversationManager.getInstance().getConversation(conversationId);
                    if (conversationEntity != null) {
                        // The task is submitted to MediaUploadManager before upload starts with
                        // the conversation's inbox type; the task callback then chooses between
                        // sending and updating.
                        MediaUploadTask uploadTask = new MediaUploadTask(progressListener, message, new MediaUploadTask.Callback() {
                            @Override
                            public void onUploadFailed(BroadcastMessage msg) {
                                MessageModel.update(msg);
                            }

                            @Override
                            public void onUploadSuccess(BroadcastMessage msg) {
                                sendCallback.prepare();
                                MessageModel.send(msg, sendCallback);
                            }
                        });
                        MediaUploadManager.getInstance().submit(uploadTask);
                        MediaUploadManager.getInstance().upload(conversationEntity.getInboxType(), message);
                    } else if (listener != null) {
                        // Code 3 with the uuid is reported when no conversation is found after the
                        // local add, and nothing is uploaded.
                        MsgOpResult result = new MsgOpResult(3, 0, "conversation not found");
                        result.messageIdentifier = message.getUuid();
                        listener.onResult(result, ModelConverter.toIMMessage(message));
                    }
                }

                @Override
                public void onFailure(ImError error) {
                    if (listener != null) {
                        // A failed local add reports code 1 with the uuid and the converted
                        // message; nothing is uploaded.
                        MsgOpResult result = new MsgOpResult(1, 0, "add message failed");
                        result.messageIdentifier = message.getUuid();
                        listener.onResult(result, ModelConverter.toIMMessage(message));
                    }
                }
            });
        }
        return message.getUuid();
    }

    /**
     * Stores the message locally through MessageModel.add without sending, like skipRealSend but
     * without setting status 2.
     */
    public String addMessage(String conversationId, MsgSendData msgSendData, MsgOpListener listener) {
        BroadcastMessage broadcastMessage = constructMessage(conversationId, msgSendData, listener);
        if (broadcastMessage == null) {
            ImLogger.info("addMessage constructed msg is null, conversationId:" + conversationId);
            return null;
        }

        ImLogger.info("addMessage, conversationId:" + conversationId + ", uuid:" + broadcastMessage.getUuid());
        MessageModel.add(broadcastMessage, new MessageSendCallback(broadcastMessage, listener));
        return broadcastMessage.getUuid();
    }

    /**
     * Looks up or fetches the conversation with create true, then adds locally; as with
     * sendMessage, the add runs even when that lookup yields null.
     */
    public void addMessage(int inbox, final String conversationId, int cType, final MsgSendData msgSendData, final MsgOpListener listener) {
        ImLogger.info("addMessage, inbox:" + inbox + ", cId:" + conversationId + ", cType:" + cType);
        getConversation(inbox, conversationId, cType, true, new IMRequestListener<IMConversation>() {
            @Override
            public void onSuccess(IMConversation result) {
                addMessage(conversationId, msgSendData, listener);
            }

            @Override
            public void onFailure(IMErrorInfo error) {
            }
        });
    }

    /**
     * Builds a local message for a known conversation. Null data fails with code 2 and an unknown
     * conversation with code 3, both with a null message. ext is built from the caller's ext, the
     * conversation type and the receiver ids. Each attachment gets the message uuid before
     * conversion, which mutates the caller's IMAttachment objects, so the converted attachments
     * point at this message.
     */
    private BroadcastMessage constructMessage(String conversationId, MsgSendData msgSendData, MsgOpListener listener) {
        if (msgSendData == null) {
            if (listener != null) {
                listener.onResult(new MsgOpResult(2, 0, "msgSendData is null"), null);
            }
            return null;
        }
        ConversationEntity conversationEntity = ConversationManager.getInstance().getConversation(conversationId);
        if (conversationEntity == null) {
            if (listener != null) {
                listener.onResult(new MsgOpResult(3, 0, "conversation is null"), null);
            }
            return null;
        }

        BroadcastMessage broadcastMessage = new BroadcastMessage.Builder()
                .setConversation(conversationEntity)
                .setMsgType(msgSendData.msgType)
                .setContent(msgSendData.content)
                .build();
        broadcastMessage.setExt(ImUtils.buildExt(msgSendData.ext, conversationEntity.getConversationType(),
                msgSendData.receiverRoleId, msgSendData.receiverSDKOpenId));
        if (msgSendData.localExt != null) {
            broadcastMessage.putLocalExt(msgSendData.localExt);
        }
        List<IMAttachment> imAttachments = msgSendData.imAttachments;
        if (imAttachments != null && !imAttachments.isEmpty()) {
            for (IMAttachment attachment : imAttachments) {
                attachment.msgUuid = broadcastMessage.getUuid();
            }
        }
        broadcastMessage.setAttachments(ModelConverter.toAttachments(msgSendData.imAttachments));
        // The value returned by attachMentions is what callers get, not broadcastMessage itself.
        return ModelConverter.attachMentions(broadcastMessage, msgSendData.mentionedUsers);
    }

    @Override
    public void resendMessage(final String conversationId, String uuid, final MsgOpListener listener) {
        ImLogger.info("resendMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelManager.loadMessage(conversationId, uuid, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage data) {
                MessageSendCallback sendCallback = new MessageSendCallback(data, listener);
                sendCallback.prepare();
                MessageModel.send(data, sendCallback);
            }

            @Override
            public void onFailure(ImError error) {
                new MessageSendCallback(null, listener).onFailure(error);
            }
        });
    }

    @Override
    public void recallMessage(String conversationId, String uuid, final IMRequestListener<IMMessage> listener) {
        ImLogger.info("recallMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelManager.loadMessage(conversationId, uuid, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage data) {
                MessageModel.recall(data, new ResultCallback<BroadcastMessage>() {
                    @Override
                    public void onSuccess(BroadcastMessage data) {
                        if (listener != null) {
                            listener.onSuccess(ModelConverter.toIMMessage(data));
                        }
                    }

                    @Override
                    public void onFailure(ImError error) {
                        if (listener != null) {
                            listener.onFailure(ModelConverter.toErrorInfo(error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        });
    }

    /**
     * This variant reuses MessageSendCallback for the delete result; both deleteMessage overloads
     * pass false to MessageModel.delete.
     */
    public void deleteMessage(String conversationId, String uuid, final MsgOpListener listener) {
        ImLogger.info("deleteMessage with MsgOpListener, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelManager.loadMessage(conversationId, uuid, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage data) {
                MessageModel.delete(data, false, new MessageSendCallback(data, listener));
            }

            @Override
            public void onFailure(ImError error) {
                new MessageSendCallback(null, listener).onFailure(error);
            }
        });
    }

    @Override
    public void deleteMessage(String conversationId, String uuid, final IMRequestListener<IMMessage> listener) {
        ImLogger.info("deleteMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelManager.loadMessage(conversationId, uuid, new ResultCallback<BroadcastMessage>() {
            @Override
            public void onSuccess(BroadcastMessage data) {
                MessageModel.delete(data, false, new ResultCallback<BroadcastMessage>() {
                    @Override
                    public void onSuccess(BroadcastMessage data) {
                        if (listener != null) {
                            listener.onSuccess(ModelConverter.toIMMessage(data));
                        }
                    }

                    @Override
                    public void onFailure(ImError error) {
                        if (listener != null) {
                            listener.onFailure(ModelConverter.toErrorInfo(error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        });
    }

    @Override
    public int getMessageCount(String conversationId) {
        List<BroadcastMessage> messages = MessageModelManager.getCachedMessages(conversationId);
        int count = messages == null ? 0 : messages.size();
        ImLogger.info("getMessageCount, conversationId:" + conversationId + ", count:" + count);
        return count;
    }

    @Override
    public IMMessage getMessageByPosition(String conversationId, int pos) {
        ImLogger.info("getMessageByPosition, conversationId:" + conversationId + ", position:" + pos);
        List<BroadcastMessage> messages = MessageModelManager.getCachedMessages(conversationId);
        if (messages == null || messages.isEmpty() || pos < 0 || pos > messages.size() - 1) {
            return null;
        }
        return ModelConverter.toIMMessage(messages.get(pos));
    }

    public int getMessagePosition(String conversationId, String uuid) {
        int pos = MessageModelManager.positionOf(conversationId, uuid);
        ImLogger.info("getMessagePosition, conversationId:" + conversationId + ", msgId:" + uuid + ", pos:" + pos);
        return pos;
    }

    public void initMessageList(String conversationId) {
        initMessageList(conversationId, 0, 0);
    }

    /**
     * Re-runs the first load for a room whose model already exists, without adding an observer;
     * nothing happens when there is no model.
     */
    public void initMessageList(String conversationId, int mode, int readCount) {
        ImLogger.info("initMessageList, conversationId:" + conversationId + ", mode:" + mode + ", offset:" + readCount);
        MessageModel messageModel = MessageModelManager.getModel(conversationId);
        if (messageModel != null) {
            innerInitMessageList(messageModel, mode, readCount);
        }
    }

    @Override
    public String broadcastSendMessage(int inbox, long conversationShortId, MsgSendData msgSendData, MsgOpListener listener) {
        if (msgSendData == null) {
            if (listener != null) {
                listener.onResult(new MsgOpResult(2, 0, "msgSendData is null"), null);
            }
            ImLogger.warn("broadcastSendMessage msgSendData is null");
            return null;
        }
        ConversationEntity conversationEntity = new ConversationEntity();
        conversationEntity.setConversationId(String.valueOf(conversationShortId));
        conversationEntity.setConversationShortId(conversationShortId);
        conversationEntity.setConversationType(ConversationTypeConst.Type.BROADCAST);
        BroadcastMessage broadcastMessage = new BroadcastMessage.Builder()
                .setConversation(conversationEntity)
                .setMsgType(msgSendData.msgType)
                .setContent(msgSendData.content)
                .build();
        broadcastMessage.setExt(ImUtils.buildExt(msgSendData.ext, conversationEntity.getConversationType(),
                msgSendData.receiverRoleId, msgSendData.receiverSDKOpenId));
        List<IMAttachment> imAttachments = msgSendData.imAttachments;
        if (imAttachments != null && !imAttachments.isEmpty()) {
            for (IMAttachment attachment : imAttachments) {
                attachment.msgUuid = broadcastMessage.getUuid();
            }
        }
        broadcastMessage.setAttachments(ModelConverter.toAttachments(msgSendData.imAttachments));
        ModelConverter.attachMentions(broadcastMessage, msgSendData.mentionedUsers);
        return broadcastSendMessage(inbox, broadcastMessage, msgSendData.mediaMsgUploadListener, listener);
    }

    public String broadcastSendMessage(int inbox, IMMessage message, MediaMsgUploadListener progressListener, MsgOpListener listener) {
        BroadcastMessage broadcastMessage = ModelConverter.toBroadcastMessage(message);
        if (broadcastMessage == null) {
            ImLogger.warn("broadcastSendMessage converted msg is null" );
            if (listener != null) {
                listener.onResult(new MsgOpResult(2, 0, "converted msg is null"), message);
            }
            return null;
        }
        return broadcastSendMessage(inbox, broadcastMessage, progressListener, listener);
    }

    /**
     * Broadcast messages are never added locally. Without attachments the message goes straight to
     * BroadcastCursorStore.send; with attachments it is sent from the upload-success callback.
     */
    private String broadcastSendMessage(final int inbox, BroadcastMessage message, MediaMsgUploadListener progressListener,
                                        final MsgOpListener listener) {
        if (message == null) {
            return null;
        }
        ImLogger.info("broadcastSendMessage, inbox:" + inbox + ", conversationShortId:" + message.getConversationShortId() + ", uuid:" + message.getUuid());
        final MessageSendCallback sendCallback = new MessageSendCallback(message, listener);

        List attachments = message.getAttachments();

        if (attachments == null || attachments.isEmpty()) {
            BroadcastCursorStore.send(inbox, message, sendCallback);
        } else {
            MediaUploadTask uploadTask = new MediaUploadTask(progressListener, message, new MediaUploadTask.Callback() {
                @Override
                public void onUploadFailed(BroadcastMessage msg) {
                }

                @Override
                public void onUploadSuccess(BroadcastMessage msg) {
                    BroadcastCursorStore.send(inbox, msg, sendCallback);
                }
            });
            MediaUploadManager.getInstance().submit(uploadTask);
            // Upload uses the inbox passed in, not a conversation's inbox type as innerSendMessage
            // does.
            MediaUploadManager.getInstance().upload(inbox, message);
        }
        return message.getUuid();
    }

    @Override
    public void broadcastRecvNewMessage(final int inbox, final long shortId, final long cursor, long limit,
                                        final IMRequestListener<IMMsgPageData> listener) {
        broadcastRecvNewMessage(inbox, shortId, cursor, limit, true, listener);
    }

    @Override
    public void broadcastRecvNewMessage(final int inbox, final long shortId, final long cursor, final long limit,
                                        boolean isAutoMerge, final IMRequestListener<IMMsgPageData> listener) {
        BroadcastCursorStore.limit = limit;
        BroadcastCursorStore.fetch(inbox, shortId, cursor, limit, isAutoMerge, new ResultCallback<BroadcastPageData>() {
            @Override
            public void onSuccess(BroadcastPageData data) {
                int count = 0;
                if (data != null && data.messageList != null) {
                    count = data.messageList.size();
                }
                ImLogger.info("broadcastRecvNewMessage success, inbox:" + inbox
                        + ", conversationShortId:" + shortId
                        + ", cursor:" + cursor + ", limit:" + limit
                        + ", count:" + count, false);
                BroadcastPageData mergedData = BroadcastConfig.getInstance().mergePage(String.valueOf(shortId), data);
                listener.onSuccess(ModelConverter.toMsgPageData(mergedData));
            }

            @Override
            public void onFailure(ImError error) {
                ImLogger.info("broadcastRecvNewMessage failed, inbox:" + inbox
                        + ", conversationShortId:" + shortId
                        + ", cursor:" + cursor + ", limit:" + limit
                        + ", error:" + ImUtils.toJson(error));
                listener.onFailure(ModelConverter.toErrorInfo(error));
                BroadcastConfig.getInstance().mergePage(String.valueOf(shortId), null);
            }
        });
    }

    @Override
    public void startReceiveBroadcastMessage(String conversationId, BroadcastMsgReceiver listener) {
        ImLogger.info("startReceiveBroadcastMessage, cid:" + conversationId + ", receiver:" + listener);
        // startReceive gets inbox 0 and false here; enterBroadcastChatRoom passes the real inbox
        // and true.
        BroadcastConfig.getInstance().startReceive(0, conversationId, listener, false);
    }

    @Override
    public void stopReceiveBroadcastMessage(String conversationId, BroadcastMsgReceiver listener) {
        ImLogger.info("stopReceiveBroadcastMessage, cid:" + conversationId + ", receiver:" + listener);
        BroadcastConfig.getInstance().stopReceive(conversationId, listener);
    }

    @Override
    public void setBroadcastReceiveInterval(long intervalSeconds) {
        ImLogger.info("setBroadcastReceiveInterval:" + intervalSeconds);
        // Overwrites the same static throttleDelay that setConfig(GMIMConfig) sets.
        BroadcastConfig.throttleDelay = intervalSeconds;
    }

    public void setBroadcastInnerCursor(String conversationId, long cursor) {
        ImLogger.info("setBroadcastInnerCursor:" + cursor);
        // The cursor is keyed by the conversation id parsed with ImUtils.toLongId.
        BroadcastCursorStore.getInstance().put(ImUtils.toLongId(conversationId), cursor);
    }

    @Override
    public void enterBroadcastChatRoom(int inboxType, String conversationId, BroadcastMsgReceiver receiver) {
        ImLogger.info("enterBroadcastChatRoom, inbox:" + inboxType + ", cid:" + conversationId);
        BroadcastConfig.getInstance().startReceive(inboxType, conversationId, receiver, true);
    }

    @Override
    public void exitBroadcastChatRoom(String conversationId) {
        ImLogger.info("exitBroadcastChatRoom, cid:" + conversationId);
        BroadcastConfig.getInstance().exitRoom(conversationId);
    }

    @Override
    public void resumeBroadcastChatRoom(String conversationId, boolean initRead) {
        ImLogger.info("resumeBroadcastChatRoom, cid:" + conversationId + ", fromLast:" + initRead);
        // initRead, logged as fromLast, is passed through to resumeRoom.
        BroadcastConfig.getInstance().resumeRoom(conversationId, initRead);
    }

    @Override
    public void pauseBroadcastChatRoom(String conversationId) {
        ImLogger.info("pauseBroadcastChatRoom, cid:" + conversationId);
        BroadcastConfig.getInstance().pauseRoom(conversationId);
    }

    @Override
    public void getUserCount(final int inbox, final List<IMConversationUserCount> conversationUserCountList,
                             final IMRequestListener<List<IMConversationUserCount>> listener) {
        ImLogger.info("getUserCount, inbox:" + inbox
                + ", conversationUserCountList:" + (conversationUserCountList == null ? null : conversationUserCountList.size()));
        if (listener == null) {
            ImLogger.warn("getUserCount, listener is null");
            return;
        }
        final List<ConversationEntity> entityList = ModelConverter.toUserCountEntities(conversationUserCountList);
        if (entityList == null || entityList.isEmpty()) {
            ImLogger.warn("getUserCount, param list empty");
            listener.onFailure(ModelConverter.errorInfo(IMConstants.CODE_BAD_PARAMETER, "param list empty"));
            return;
        }

        final List<IMConversationUserCount> result = new ArrayList<>();
        final int size = entityList.size();
        // Ceiling division: 120 entries give (120 + 49) / 50 = 3 segments, covering 0-49, 50-99
        // and 100-119.
        final int totalSegment = (size + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
        // Keys 0..n-1 go in in order, so iterating this LinkedHashMap joins segment results in
        // request order whatever order callbacks arrive in; a null value marks a segment not yet
        // answered or failed.
        final Map<Integer, List<IMConversationUserCount>> segmentResult = new LinkedHashMap<>();
        final Map<Integer, List<ConversationEntity>> segmentEntities = new HashMap<>();
        // Holds the pending segment numbers; the callback that empties it builds and delivers the
        // final list.
        final Set<Integer> segments = new HashSet<>();
        for (int i = 0; i < totalSegment; i++) {
            segmentResult.put(i, null);
            segments.add(i);
        }

        for (int i = 0; i < totalSegment; i++) {
            final int segment = i;

            // 按照 50 个群为一组，分掉请求数量
            final int start = segment * SEGMENT_SIZE;
            // The last segment ends at size so a short tail is included: for 120 entries segment 2
            // ends at 120, not 150.
            final int end = (segment == totalSegment - 1) ? size : start + SEGMENT_SIZE;
            ImLogger.info("getUserCount start request segment:" + segment + ", region " + start + ":" + (end - 1));
            // subList is a view of entityList, kept in segmentEntities so a failed segment can be
            // answered with its request entries converted instead of server data.
            final List<ConversationEntity> subList = entityList.subList(start, end);
            segmentEntities.put(segment, subList);
            BroadcastCursorStore.queryUserCount(inbox, subList, new ResultCallback<List<ConversationEntity>>() {
                @Override
                public void onSuccess(List<ConversationEntity> data) {
                    ImLogger.info("getUserCount onSuccess, segment:" + segment + ", result:" + (data == null ? null : data.size()));
                    segmentResult.put(segment, ModelConverter.toConversations(data));
                    segments.remove(segment);
                    if (segments.isEmpty()) {
                        // When the final callback is a success, success is reported even if other
                        // segments failed; those segments fall back to their request entries.
                        for (Map.Entry<Integer, List<IMConversationUserCount>> entry : segmentResult.entrySet()) {
                            if (entry.getValue() != null) {
                                result.addAll(entry.getValue());
                            } else {
                                result.addAll(ModelConverter.toConversations(segmentEntities.get(entry.getKey())));
                            }
                        }
                        ImLogger.info("getUserCount finished success, resultList:" + result.size());
                        listener.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(ImError error) {
                    ImLogger.info("getUserCount onFailure, segment:" + segment);
                    segments.remove(segment);
                    if (segments.isEmpty()) {
                        // When the final callback is a failure, success is still reported if any
                        // segment stored data; only when none did is this last segment's error
                        // passed on.
                        boolean allFailed = true;
                        for (Map.Entry<Integer, List<IMConversationUserCount>> entry : segmentResult.entrySet()) {
                            if (entry.getValue() != null) {
                                allFailed = false;
                                result.addAll(entry.getValue());
                            } else {
                                result.addAll(ModelConverter.toConversations(segmentEntities.get(entry.getKey())));
                            }
                        }
                        if (allFailed) {
                            ImLogger.info("getUserCount finished failed, error:" + ImUtils.toJson(error));
                            listener.onFailure(ModelConverter.toErrorInfo(error));
                        } else {
                            ImLogger.info("getUserCount finished success, resultList:" + result.size());
                            listener.onSuccess(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps the fetched entity to IMDetailUserInfo from its id, nickname, avatar and extra; the
     * listener is called without a null check.
     */
    public void getUserInfo(long uid, final IMRequestListener<IMDetailUserInfo> listener) {
        ImLogger.info("getUserInfo, uid:" + uid);
        UserBlockApi.fetchUserInfo(uid, new ResultCallback<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity data) {
                IMDetailUserInfo entity = new IMDetailUserInfo(data.getUserId(), data.getNickname(), data.getAvatarUrl(), data.getExtra());
                listener.onSuccess(entity);
            }

            @Override
            public void onFailure(ImError error) {
                listener.onFailure(ModelConverter.toErrorInfo(error));
            }
        });
    }

    @Override
    public void fetchUserInfoInInbox(int inboxType, long userId, final IMRequestListener<IMDetailUserInfo> listener) {
        ImLogger.info("fetchUserInfoInInbox, inbox:" + inboxType + ", userId:" + userId);
        UserBlockApi.fetchUserInfo(inboxType, userId, new ResultCallback<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity data) {
                IMDetailUserInfo entity = new IMDetailUserInfo(data.getUserId(), data.getNickname(), data.getAvatarUrl(), data.getExtra());
                listener.onSuccess(entity);
            }

            @Override
            public void onFailure(ImError error) {
                listener.onFailure(ModelConverter.toErrorInfo(error));
            }
        });
    }

    public void modifyUsersBlockList(int inboxType, List<Long> userIds, boolean toBlockList, final IMRequestListener<List<Long>> listener) {
        // These overloads pass no conversation info: false, "", 0 and the single conversation type.
        modifyUsersBlockList(inboxType, userIds, toBlockList, false, "", 0, ConversationTypeConst.Type.SINGLE, listener);
    }

    public void fetchUserBlockStatusInInbox(int inboxType, long userId, final IMRequestListener<Boolean> listener) {
        fetchUserBlockStatusInInbox(inboxType, userId, false, "", 0, ConversationTypeConst.Type.SINGLE, listener);
    }

    public void fetchBlockListUsersInInbox(int inboxType, long offset, int count, final IMRequestListener<IMBlockListInfo> listener) {
        fetchBlockListUsersInInbox(inboxType, offset, count, false, "", 0, ConversationTypeConst.Type.SINGLE, listener);
    }

    @Override
    public void modifyUsersBlockList(int inboxType, List<Long> userIds, boolean toBlockList,
                                     boolean hasConversationInfo, String conversationId, long conversationShortId, int conversationType,
                                     final IMRequestListener<List<Long>> listener) {
        ImLogger.info("modifyUsersBlockList inbox:" + inboxType
                + ", toBlockList:" + toBlockList
                + ", byConversationId:" + hasConversationInfo
                + ", conversationId:" + conversationId
                + ", shortId:" + conversationShortId
                + ", conversationType:" + conversationType);
        ResultCallback<List<Long>> callback = new ResultCallback<List<Long>>() {
            @Override
            public void onSuccess(List<Long> data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        };
        if (toBlockList) {
            if (hasConversationInfo) {
                UserBlockApi.block(inboxType, userIds, conversationId, conversationShortId, conversationType, callback);
            } else {
                UserBlockApi.block(inboxType, userIds, conversationType, callback);
            }
        } else {
            if (hasConversationInfo) {
                UserBlockApi.unblock(inboxType, userIds, conversationId, conversationShortId, conversationType, callback);
            } else {
                UserBlockApi.unblock(inboxType, userIds, conversationType, callback);
            }
        }
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inboxType, long userId, boolean hasConversationInfo, String conversationId, long conversationShortId,
                                            int conversationType, final IMRequestListener<Boolean> listener) {
        ImLogger.info("fetchUserBlockStatusInInbox inbox:" + inboxType
                + ", userID:" + userId
                + ", byConversationId:" + hasConversationInfo
                + ", conversationId:" + conversationId
                + ", shortId:" + conversationShortId
                + ", conversationType:" + conversationType);
        ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        };
        if (hasConversationInfo) {
            UserBlockApi.fetchBlockStatus(inboxType, userId, conversationId, conversationShortId, conversationType, callback);
        } else {
            UserBlockApi.fetchBlockStatus(inboxType, userId, conversationType, callback);
        }
    }

    @Override
    public void fetchBlockListUsersInInbox(int inboxType, long offset, int count, boolean hasConversationInfo, String conversationId, long conversationShortId,
                                           int conversationType, final IMRequestListener<IMBlockListInfo> listener) {
        ImLogger.info("fetchBlockListUsersInInbox inbox:" + inboxType
                + ", cursor:" + offset
                + ", limit:" + count
                + ", byConversationId:" + hasConversationInfo
                + ", conversationId:" + conversationId
                + ", shortId:" + conversationShortId
                + ", conversationType:" + conversationType);
        ResultCallback<BlockListEntity> callback = new ResultCallback<BlockListEntity>() {
            @Override
            public void onSuccess(BlockListEntity data) {
                if (listener != null) {
                    listener.onSuccess(ModelConverter.toBlockListInfo(data));
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(ModelConverter.toErrorInfo(error));
                }
            }
        };
        if (hasConversationInfo) {
            UserBlockApi.fetchBlockList(inboxType, offset, count, conversationId, conversationShortId, conversationType, callback);
        } else {
            UserBlockApi.fetchBlockList(inboxType, offset, count, conversationType, callback);
        }
    }

    @Override
    public void usePPE(boolean usePPE) {
        ImLogger.info("usePPE:" + usePPE);
        ImSessionState.ppeEnabled = usePPE;
    }

    @Override
    public void pullNewMessage(int inboxType) {
        ImLogger.info("pullNewMessage, inbox:" + inboxType);
        if (!isInited()) {
            ImLogger.warn("pullNewMessage, not inited");
            return;
        }
        ImLoginManager.getInstance().pullMessage(inboxType, 4);
    }

    @Override
    public void setPollingIntervalSeconds(double pollSeconds) {
        ImLogger.info("setPollingIntervalSeconds, seconds:" + pollSeconds);
        WebSocketManager.getInstance().setPollingIntervalSeconds(pollSeconds);
    }

    public boolean hasOlderMessages(String conversationId) {
        // False when the conversation is not known locally; otherwise the entity's hasMore flag.
        ConversationEntity conversationEntity = ConversationManager.getInstance().getConversation(conversationId);
        return conversationEntity != null && conversationEntity.hasMore();
    }

    /**
     * Static, so it affects every later token fetch started by login(long, listener).
     */
    public void setTokenHost(String host) {
        TokenFetcher.tokenHost = host;
    }

    /**
     * Mutates the config held by ImLoginManager; onInit sets this value to true.
     */
    public void enableFetchConversationWhenAddedToGroup(boolean using) {
        ImLoginManager.getInstance().getConfig().fetchConversationWhenAddedToGroup = using;
    }

    /**
     * Exposes the parsed config to other classes; null until an onInit parse succeeds.
     */
    public static TTIMConfig getImConfig() {
        return imConfig;
    }

    /**
     * A non-null imConfig is the only init signal; it is set in onInit and not cleared in this
     * class, so logout does not undo it.
     */
    private boolean isInited() {
        return imConfig != null;
    }

    /**
     * Static, so every IMService instance shares one config.
     */
    private static TTIMConfig imConfig;
    /**
     * Uid whose token fetch is pending, 0 meaning none; set by fetchTokenAndLogin and cleared by
     * logout and by the fetch callback once a login attempt finishes.
     */
    private static long sNeedLoginUid = 0;
    /**
     * Most conversations sent in one user-count query.
     */
    private static final int SEGMENT_SIZE = 50;
}
