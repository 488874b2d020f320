/*
 * A chat or broadcast message. index is its place in the conversation, counting from 1 in the
 * broadcast tests, and uuid identifies it. Each attachment gets a url once uploaded.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;
import java.util.Map;

public class IMMessage {
    public long index;
    public String uuid;
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public long sender;
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public List<IMAttachment> attachments;
    /** 0 local, 1 sending, 2 sent, 3 failed */
    public int status;
    public boolean recalled;
    public long createdAt;
}
