package com.bytedance.ttgame.module.im.api.model;

public class IMAttachment {
    public String msgUuid;
    /** the file on this device that is uploaded before the message is sent */
    public String localPath;
    /** where the server keeps the file once uploaded */
    public String url;
}
