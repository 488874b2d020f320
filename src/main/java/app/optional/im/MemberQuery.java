/*
 * Fetches a conversation's members with a blocking server call and parses the reply.
 */
package app.optional.im;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class MemberQuery {
    private MemberQuery() {
    }

    /** Runs in the background: the conversation's members from the server, null when refused. */
    public static List<MemberEntity> queryMembers(String conversationId) {
        try {
            // The anonymous TypeToken keeps the generic list type, so Gson builds MemberEntity
            // objects.
            return ImHttp.GSON.fromJson(ImHttp.call("member/list", ConversationRequest.body(conversationId)),
                    new TypeToken<List<MemberEntity>>() {
                    }.getType());
        } catch (ImHttp.Failure failure) {
            // A failure yields null, not an empty list.
            ImLogger.warn("queryMembers failed, cid:" + conversationId + ", code:" + failure.error.code);
            return null;
        }
    }
}
