/*
 * Holds upload tasks by message uuid until their upload starts. It then sends, on a background
 * thread, each attachment that lacks a url as base64 JSON to file/upload. Progress and the final
 * success or failure reach the task's listener and callback on the main thread. A task must be
 * submitted before upload is called.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMAttachment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads the files of messages with attachments before they are sent.
 */
public final class MediaUploadManager {
    private static final MediaUploadManager INSTANCE = new MediaUploadManager();

    /**
     * Keyed by message uuid, so a second submit for the same uuid replaces the first task.
     */
    private final Map<String, MediaUploadTask> tasks = new ConcurrentHashMap<>();

    private MediaUploadManager() {
    }

    public static MediaUploadManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the task until its message is uploaded. */
    public void submit(MediaUploadTask task) {
        tasks.put(task.message.getUuid(), task);
    }

    /**
     * Uploads each attachment's local file that has no url yet, fills in the url and reports the
     * progress, then hands the message to its task's callback: failed when a file could not go up.
     */
    public void upload(final int inbox, final BroadcastMessage message) {
        // Removing the task first means each submitted task serves at most one upload; with no
        // task, the files still go up but nothing is reported.
        final MediaUploadTask task = tasks.remove(message.getUuid());
        AsyncTaskRunner.runInBackground(() -> {
            List<IMAttachment> attachments = message.getAttachments();
            boolean uploaded = true;
            for (int i = 0; attachments != null && i < attachments.size(); i++) {
                IMAttachment attachment = attachments.get(i);
                // An attachment that already has a url is skipped, but it still counts toward
                // progress.
                if (attachment.url == null) {
                    try {
                        File file = new File(attachment.localPath);
                        Map<String, Object> body = new HashMap<>();
                        body.put("inbox", inbox);
                        body.put("uuid", message.getUuid());
                        body.put("name", file.getName());
                        body.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                        // The whole file is read into memory and sent in one request, and the
                        // returned url is written into the attachment itself.
                        attachment.url = ImHttp.call("file/upload", body).getAsJsonObject().get("url").getAsString();
                    } catch (IOException | ImHttp.Failure | RuntimeException e) {
                        ImLogger.warn("upload failed, uuid:" + message.getUuid() + ", " + e);
                        uploaded = false;
                        // The first failure ends the loop, so later attachments are neither
                        // uploaded nor reported.
                        break;
                    }
                }
                // Whole percent of attachments handled so far: with 3 attachments it goes 33, 66,
                // 100.
                final int progress = (i + 1) * 100 / attachments.size();
                if (task != null && task.progressListener != null) {
                    AsyncTaskRunner.runOnMain(() -> task.progressListener.onProgress(ModelConverter.toIMMessage(message), progress));
                }
            }
            if (!uploaded) {
                // Only a failure changes the status; after a success it is left as it was.
                message.setMsgStatus(BroadcastMessage.STATUS_FAILED);
            }
            final boolean success = uploaded;
            AsyncTaskRunner.runOnMain(() -> {
                if (task == null) {
                    return;
                }
                if (success) {
                    task.callback.onUploadSuccess(message);
                } else {
                    task.callback.onUploadFailed(message);
                }
            });
        });
    }
}
