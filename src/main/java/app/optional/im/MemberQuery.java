package app.optional.im;

import java.util.List;

public final class MemberQuery {
    public static List<MemberEntity> queryMembers(String conversationId) {
        return null;
    }
}
