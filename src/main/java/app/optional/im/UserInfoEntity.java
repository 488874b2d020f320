/*
 * A user's profile as parsed from the user/info reply; the getters return the public fields
 * unchanged.
 */
package app.optional.im;

public class UserInfoEntity {
    public long userId;
    public String nickname;
    public String avatarUrl;
    public String extra;

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getExtra() {
        return extra;
    }
}
