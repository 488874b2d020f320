/*
 * Lets a room notify either observer kind through one call: the full observer receives the room's
 * current list in module form, while the simple one gets only a signal.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

/**
 * A room's observer of either kind.
 */
public class MessageObserverHolder {
    final String conversationId;
    /**
     * Each constructor sets one of these two and leaves the other null.
     */
    private final IIMMessageObserver observer;
    private final IIMSimpleMessageObserver simpleObserver;

    public MessageObserverHolder(String conversationId, IIMMessageObserver observer) {
        this.conversationId = conversationId;
        this.observer = observer;
        this.simpleObserver = null;
    }

    public MessageObserverHolder(String conversationId, IIMSimpleMessageObserver observer) {
        this.conversationId = conversationId;
        this.observer = null;
        this.simpleObserver = observer;
    }

    /** Tells the observer that the room's list changed: the full observer gets the list. */
    void notifyChanged() {
        if (observer != null) {
            // When the room is no longer open, the list handed over is null.
            observer.onMessageListChanged(MessageModelManager.getMessageList(conversationId));
        } else if (simpleObserver != null) {
            simpleObserver.onMessageListChanged();
        }
    }
}
