package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMConfig {
    public String roleID;
    public long serverID;
    public boolean isNeedShark;
    public int initialMessageCount = 20;
    public int messageCountPerPage = 20;
    public boolean filterEmptyConversation;
    public boolean filterDissolvedGroup;
    public boolean filterSelfRemovedGroup;
    /** seconds that pushed broadcast messages are gathered before delivery; 0 delivers each at once */
    public long broadCastThrottleDelay;
    /** seconds between broadcast polls while the socket is connected */
    public long broadCastPollingInterval = 10;
    /** seconds between broadcast polls while the socket is down */
    public long broadCastPollingIntervalWhenWSDisconnected = 3;
    /** messages asked for per broadcast poll */
    public long broadCastPollingLimit = 20;
}
