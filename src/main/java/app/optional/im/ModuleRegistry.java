package app.optional.im;

/**
 * Hands the core's session events to the module's listener, on the main looper.
 */
public final class ModuleRegistry {
    private static volatile ImEventListener listener;

    private ModuleRegistry() {
    }

    /** The module registers its listener at every init; the newest one hears the events. */
    public static void register(ImEventListener eventListener) {
        listener = eventListener;
    }

    static void tokenRejected() {
        AsyncTaskRunner.runOnMain(() -> {
            ImEventListener current = listener;
            if (current != null) {
                current.onTokenRejected();
            }
        });
    }

    static void addedToGroup(final int inbox, final String conversationId) {
        AsyncTaskRunner.runOnMain(() -> {
            ImEventListener current = listener;
            if (current != null) {
                current.onAddedToGroup(inbox, conversationId);
            }
        });
    }
}
