package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

public class MessageObserverHolder {
    final String conversationId;
    final IIMMessageObserver observer;
    final IIMSimpleMessageObserver simpleObserver;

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
}
