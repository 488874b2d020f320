package app.optional.im;

public final class MediaUploadManager {
    private static final MediaUploadManager INSTANCE = new MediaUploadManager();

    public static MediaUploadManager getInstance() {
        return INSTANCE;
    }

    public void submit(MediaUploadTask task) {
    }

    public void upload(int inbox, BroadcastMessage message) {
    }
}
