/*
 * A user's profile as fetched by fetchUserInfoInInbox: uid, nickname, avatar URL and an extra
 * string, all set by the constructor.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMDetailUserInfo {
    public long uid;
    public String nickname;
    public String avatarUrl;
    public String extra;

    public IMDetailUserInfo(long uid, String nickname, String avatarUrl, String extra) {
        this.uid = uid;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.extra = extra;
    }
}
