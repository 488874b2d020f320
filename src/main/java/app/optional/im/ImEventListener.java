package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.TokenListener;

/**
 * The module's answer to the core's session events.
 */
public class ImEventListener {

    /** Tells the game's TokenListeners, once per rejected token. */
    void onTokenRejected() {
        if (ImSessionState.tokenRejected || ImSessionState.uid <= 0) {
            return;
        }
        ImSessionState.tokenRejected = true;
        ImLogger.warn("token rejected, uid:" + ImSessionState.uid);
        for (TokenListener listener : ImSessionState.tokenListeners) {
            listener.onTokenInvalid(ImSessionState.uid);
        }
    }

    /** Fetches a group the user was added to, when the config asks for it. */
    void onAddedToGroup(int inbox, String conversationId) {
        ImInitConfig config = ImLoginManager.getInstance().getConfig();
        if (config != null && config.fetchConversationWhenAddedToGroup) {
            ConversationRequest.getInstance().fetchConversation(inbox, conversationId, ImUtils.toLongId(conversationId),
                    ConversationTypeConst.Type.GROUP, null);
        }
    }
}
