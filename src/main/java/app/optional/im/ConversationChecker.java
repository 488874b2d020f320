package app.optional.im;

public final class ConversationChecker {
    public static boolean isConversationValid(String conversationId) {
        return false;
    }
}
