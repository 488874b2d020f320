/*
 * Bundles one media message's upload: the listener for its progress, the message, and a callback
 * whose success and failure methods each receive the message. All three are final, set once.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

public class MediaUploadTask {
    public interface Callback {
        void onUploadSuccess(BroadcastMessage msg);

        void onUploadFailed(BroadcastMessage msg);
    }

    final MediaMsgUploadListener progressListener;
    final BroadcastMessage message;
    final Callback callback;

    public MediaUploadTask(MediaMsgUploadListener progressListener, BroadcastMessage message, Callback callback) {
        this.progressListener = progressListener;
        this.message = message;
        this.callback = callback;
    }
}
