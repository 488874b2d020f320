package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

/**
 * Hands the outcome of a send (or of another operation on one message) to the game's listener,
 * with the message's uuid.
 */
public class MessageSendCallback implements ResultCallback<BroadcastMessage> {
    private final BroadcastMessage message;
    private final MsgOpListener listener;

    public MessageSendCallback(BroadcastMessage message, MsgOpListener listener) {
        this.message = message;
        this.listener = listener;
    }

    /** Marks the message as being sent, before it goes out. */
    public void prepare() {
        if (message != null) {
            message.setMsgStatus(BroadcastMessage.STATUS_SENDING);
        }
    }

    @Override
    public void onSuccess(BroadcastMessage data) {
        report(new MsgOpResult(0, 0, "ok"), data == null ? message : data);
    }

    @Override
    public void onFailure(ImError error) {
        if (message != null) {
            message.setMsgStatus(BroadcastMessage.STATUS_FAILED);
        }
        report(new MsgOpResult(error.code, 0, error.message), message);
    }

    private void report(MsgOpResult result, BroadcastMessage data) {
        if (listener != null) {
            result.messageIdentifier = message == null ? null : message.getUuid();
            listener.onResult(result, ModelConverter.toIMMessage(data));
        }
    }
}
