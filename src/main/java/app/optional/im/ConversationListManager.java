package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.List;

public final class ConversationListManager {
    private static final ConversationListManager INSTANCE = new ConversationListManager();

    public static ConversationListManager getInstance() {
        return INSTANCE;
    }

    public void clear() {
    }

    public void addObserver(IIMSimpleConversationObserver observer) {
    }

    public void addObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
    }

    public void removeObserver(IIMSimpleConversationObserver observer) {
    }

    public void removeObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
    }

    public String initWithInboxes(List<Long> inboxes) {
        return null;
    }

    public List<IMConversation> getConversationList(String dataSourceId, boolean sort) {
        return null;
    }

    public List<ConversationEntity> getConversationIds(String dataSourceId) {
        return null;
    }
}
