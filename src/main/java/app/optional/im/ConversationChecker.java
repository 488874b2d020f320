package app.optional.im;

/**
 * Asks the server whether a conversation still holds the user.
 */
public final class ConversationChecker {
    private ConversationChecker() {
    }

    /**
     * Runs in the background. When the server says no, the local copy is dropped.
     *
     * @return false only when the server said the conversation no longer holds the user
     */
    public static boolean isConversationValid(final String conversationId) {
        try {
            boolean valid = ImHttp.call("conversation/check", ConversationRequest.body(conversationId))
                    .getAsJsonObject().get("valid").getAsBoolean();
            if (!valid) {
                AsyncTaskRunner.runOnMain(() -> ConversationManager.getInstance().remove(conversationId));
            }
            return valid;
        } catch (ImHttp.Failure failure) {
            return true;
        }
    }
}
