package app.optional.im;

/**
 * A failure of the IM core: the server's code and message, or one of the module's own codes.
 */
public class ImError {
    public int code;
    public String message;

    public ImError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
