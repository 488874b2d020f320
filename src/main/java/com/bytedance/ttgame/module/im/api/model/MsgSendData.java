/*
 * What a caller gives to send a message: type, content, ext maps, receiver ids, attachments to
 * upload, mentioned users and an upload progress listener. skipRealSend keeps the message locally
 * instead of sending it.
 */
package com.bytedance.ttgame.module.im.api.model;

import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.util.List;
import java.util.Map;

public class MsgSendData {
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public String receiverRoleId;
    public String receiverSDKOpenId;
    public List<IMAttachment> imAttachments;
    public List<Long> mentionedUsers;
    /** stores the message locally as sent, without sending it */
    public boolean skipRealSend;
    public MediaMsgUploadListener mediaMsgUploadListener;
}
