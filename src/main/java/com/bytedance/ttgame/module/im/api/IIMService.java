/*
 * Declares the chat surface a game drives: session setup and login, the websocket link,
 * conversation lists read by count and position, conversation and member edits, chat rooms with
 * paged message lists, broadcast conversations that are fetched by cursor, pushed or polled, and
 * block-list and user lookups. Many calls answer through a listener rather than a return value.
 * IMRequestListener carries typed results, while ConversationOpListener and MsgOpListener report
 * edits and sends. setConfig supplies paging counts, list filters and broadcast timings, which the
 * broadcast calls then follow.
 */
package com.bytedance.ttgame.module.im.api;

import android.content.Context;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.BroadcastMsgReceiver;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * The IM module's service, as a game asks for it from the module manager.
 */
public interface IIMService {
    /**
     * GMIMConfig carries the first and per-page message counts and the conversation list filters.
     * It also holds the broadcast timings: a throttle window, poll intervals for a connected and a
     * disconnected socket, and a per-poll limit.
     */
    void setConfig(GMIMConfig config);

    /**
     * Each token listener hears the uid whose token the server rejected; refreshToken is then the
     * way to put a new one in place.
     */
    void addTokenListener(TokenListener tokenListener);

    void removeTokenListener(TokenListener tokenListener);

    /**
     * An SdkListener hears, for each login, whether it succeeded and for which uid.
     */
    void addSdkListener(SdkListener sdkListener);

    void removeSdkListener(SdkListener sdkListener);

    void login(Context context, long uid, String token, IMRequestListener<Long> listener);

    void login(long uid, IMRequestListener<Long> listener);

    /**
     * After logout the broadcast tests expect broadcastRecvNewMessage to fail with an error
     * instead of answering with a page.
     */
    void logout();

    void setLogOpen(boolean open);

    long getCurrentUid();

    void refreshToken(Context context, String token);

    /**
     * While the socket is down, broadcast polling uses broadCastPollingIntervalWhenWSDisconnected
     * in place of broadCastPollingInterval.
     */
    boolean connectWebSocket();

    void disconnectWebSocket();

    boolean isWebSocketConnected();

    /**
     * The observer is only told that the list under dataSourceId changed; it then reads
     * getConversationCount and getConversationByPosition for the same id.
     */
    void registerConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer);

    void unregisterConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer);

    String initWithInboxes(List<Long> inboxes);

    IMConversation getConversation(String conversationId);

    void getConversationAsync(int inbox, String conversationId, int cType, IMRequestListener<IMConversation> listener);

    int getConversationCount(String dataSourceId);

    IMConversation getConversationByPosition(String dataSourceId, int position);

    void saveDraft(String draft, String conversationId);

    void markRead(String conversationId);

    void markRead(String conversationId, String msgUuid, IMRequestListener<Boolean> listener);

    void updateConversation(String conversationId, ConversationOpListener listener);

    void setConversationName(String conversationId, String name, Map<String, String> ext, ConversationOpListener listener);

    void setConversationDesc(String conversationId, String desc, Map<String, String> ext, ConversationOpListener listener);

    void setConversationIcon(String conversationId, String icon, Map<String, String> ext, ConversationOpListener listener);

    void setConversationNotice(String conversationId, String notice, Map<String, String> ext, ConversationOpListener listener);

    void setConversationLocalExt(String conversationId, Map<String, String> localExt, ConversationOpListener listener);

    void setConversationCoreExt(String conversationId, Map<String, String> coreExt, ConversationOpListener listener);

    void setConversationSettingExt(String conversationId, Map<String, String> settingExt, ConversationOpListener listener);

    void createConversation(int inboxType, int conversationType, List<Long> memberList, String bizIdentity, Map<String, String> coreExt, ConversationOpListener listener);

    void deleteConversation(String conversationId, boolean localOnly, IMRequestListener<Boolean> listener);

    void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener);

    void addMembers(String conversationId, List<Long> memberList, Map<String, String> reason, IMRequestListener<List<IMMember>> listener);

    void joinGroup(int inboxType, String conversationId, Map<String, String> ext, IMRequestListener<IMMember> listener);

    void removeMembers(String conversationId, List<Long> memberList, Map<String, String> reason, IMRequestListener<List<IMMember>> listener);

    void leaveConversation(String conversationId, ConversationOpListener listener);

    void dissolveConversation(String conversationId, ConversationOpListener listener);

    void setMemberRole(String conversationId, long memberId, int role, ConversationOpListener listener);

    void setMemberName(String conversationId, long memberId, String name, ConversationOpListener listener);

    void setConversationMute(String conversationId, boolean mute, ConversationOpListener listener);

    void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> listener);

    /**
     * The observer is only told that the room's list changed; it then rereads getMessageCount and
     * getMessageByPosition for this conversation.
     */
    int enterChatRoom(String conversationId, int mode, int readCount, IIMSimpleMessageObserver observer);

    void exitChatRoom(String conversationId);

    void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener);

    void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener);

    IMMessage getLoadMessage(String conversationId, String uuid);

    String sendMessage(String conversationId, MsgSendData msgSendData, MsgOpListener listener);

    void sendMessage(int inbox, String conversationId, int cType, MsgSendData msgSendData, MsgOpListener listener);

    void resendMessage(String conversationId, String uuid, MsgOpListener listener);

    void recallMessage(String conversationId, String uuid, IMRequestListener<IMMessage> listener);

    void deleteMessage(String conversationId, String uuid, IMRequestListener<IMMessage> listener);

    int getMessageCount(String conversationId);

    IMMessage getMessageByPosition(String conversationId, int pos);

    /**
     * Returns the new message's uuid at once and reports the outcome later, with
     * MsgOpResult.messageIdentifier holding the same uuid. The tests expect null data to return
     * null and give result code 2.
     */
    String broadcastSendMessage(int inbox, long conversationShortId, MsgSendData msgSendData, MsgOpListener listener);

    /**
     * Answers with messages from cursor on, at most limit of them, and nextCursor one past the
     * last index. With indexes 1 to 3, cursor 2 and limit 1 give [2] and nextCursor 3.
     */
    void broadcastRecvNewMessage(int inbox, long shortId, long cursor, long limit, IMRequestListener<IMMsgPageData> listener);

    /**
     * With isAutoMerge false and limit 5, the same fetch gives [2, 3] and nextCursor 4. The form
     * without the flag merges, so after fetching index 1 a room entered later starts at 2.
     */
    void broadcastRecvNewMessage(int inbox, long shortId, long cursor, long limit, boolean isAutoMerge, IMRequestListener<IMMsgPageData> listener);

    /**
     * Pushed messages reach the receiver one page per throttle window until
     * stopReceiveBroadcastMessage removes that receiver.
     */
    void startReceiveBroadcastMessage(String conversationId, BroadcastMsgReceiver listener);

    void stopReceiveBroadcastMessage(String conversationId, BroadcastMsgReceiver listener);

    /**
     * Sets the throttle window. With 2 seconds, pushes of indexes 2 and 3 to a conversation reach
     * its receiver as one page [2, 3] once the 2 seconds pass; a push to another conversation
     * stays out of it.
     */
    void setBroadcastReceiveInterval(long intervalSeconds);

    /**
     * Polls the conversation and hands each new page to the receiver until the room is paused or
     * exited. With a 5 second interval, a new message is not delivered after 4 seconds but is
     * after 5.
     */
    void enterBroadcastChatRoom(int inboxType, String conversationId, BroadcastMsgReceiver receiver);

    void exitBroadcastChatRoom(String conversationId);

    /**
     * Polling picks up again, so a message sent during the pause is delivered after resume.
     */
    void resumeBroadcastChatRoom(String conversationId, boolean initRead);

    void pauseBroadcastChatRoom(String conversationId);

    /**
     * Fills conversationShortId and userCount for each entry and answers in input order. The tests
     * expect an empty list to fail with -1003, IMConstants.CODE_BAD_PARAMETER.
     */
    void getUserCount(int inbox, List<IMConversationUserCount> conversationUserCountList, IMRequestListener<List<IMConversationUserCount>> listener);

    void fetchUserInfoInInbox(int inboxType, long userId, IMRequestListener<IMDetailUserInfo> listener);

    void modifyUsersBlockList(int inboxType, List<Long> userIds, boolean toBlockList, boolean hasConversationInfo, String conversationId, long conversationShortId, int conversationType, IMRequestListener<List<Long>> listener);

    void fetchUserBlockStatusInInbox(int inboxType, long userId, boolean hasConversationInfo, String conversationId, long conversationShortId, int conversationType, IMRequestListener<Boolean> listener);

    /**
     * Pages by offset and count; the answer's nextOffset and hasMore tell the next call where to
     * start and whether to make it.
     */
    void fetchBlockListUsersInInbox(int inboxType, long offset, int count, boolean hasConversationInfo, String conversationId, long conversationShortId, int conversationType, IMRequestListener<IMBlockListInfo> listener);

    void usePPE(boolean usePPE);

    void pullNewMessage(int inboxType);

    void setPollingIntervalSeconds(double pollSeconds);
}
