package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;

public class MessageSendCallback implements ResultCallback<BroadcastMessage> {
    private final BroadcastMessage message;
    private final MsgOpListener listener;

    public MessageSendCallback(BroadcastMessage message, MsgOpListener listener) {
        this.message = message;
        this.listener = listener;
    }

    public void prepare() {
    }

    @Override
    public void onSuccess(BroadcastMessage data) {
    }

    @Override
    public void onFailure(ImError error) {
    }
}
