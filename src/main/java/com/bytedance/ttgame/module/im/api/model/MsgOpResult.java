package com.bytedance.ttgame.module.im.api.model;

public class MsgOpResult {
    public int code;
    /** the server's own status for the operation, 0 when none */
    public int statusCode;
    public String message;
    /** the uuid of the message the result is about */
    public String messageIdentifier;

    public MsgOpResult(int code, int statusCode, String message) {
        this.code = code;
        this.statusCode = statusCode;
        this.message = message;
    }
}
