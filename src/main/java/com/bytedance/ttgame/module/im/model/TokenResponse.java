package com.bytedance.ttgame.module.im.model;

/**
 * The token service's answer: code 0 and data.token on success.
 */
public class TokenResponse {
    public int code;
    public String message;
    public Data data;

    public boolean isSuccess() {
        return code == 0 && data != null && data.token != null;
    }

    public static class Data {
        public String token;
    }
}
