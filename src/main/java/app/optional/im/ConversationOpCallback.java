/*
 * Wraps a ConversationOpListener as the ResultCallback that ConversationRequest's set, create and
 * update calls take. Both outcomes go to the listener when it is not null, and to ImReporter when
 * an operation name was set.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;

/**
 * Hands a conversation operation's outcome to the game's listener; with an operation name, the
 * outcome and duration are reported too.
 */
public class ConversationOpCallback implements ResultCallback<ConversationEntity> {
    private final ConversationOpListener listener;
    /**
     * Fixed at construction, so the reported duration runs from when the callback is made,
     * normally just before the request.
     */
    private final long startTime = System.currentTimeMillis();
    private String operationName;

    public ConversationOpCallback(ConversationOpListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the answer arrives, or that outcome is not reported.
     */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    @Override
    public void onSuccess(ConversationEntity data) {
        if (listener != null) {
            // Code 0 marks success.
            listener.onResult(new ConversationOpResult(0), ModelConverter.toConversation(data));
        }
        if (operationName != null) {
            ImReporter.report(operationName, true, System.currentTimeMillis() - startTime, null);
        }
    }

    @Override
    public void onFailure(ImError error) {
        if (listener != null) {
            // The listener gets the error converted and no conversation.
            listener.onResult(ModelConverter.toOpResult(error), null);
        }
        if (operationName != null) {
            ImReporter.report(operationName, error, System.currentTimeMillis() - startTime);
        }
    }
}
