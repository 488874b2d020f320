package app.optional.im;

/**
 * Reports an operation's outcome and duration. No analytics service is at hand here, so the
 * report is written to the log.
 */
public final class ImReporter {
    private ImReporter() {
    }

    public static void report(String event, boolean success, long durationMs, ImError error) {
        ImLogger.info("report " + event + ", success:" + success + ", duration:" + durationMs
                + (error == null ? "" : ", code:" + error.code + ", message:" + error.message));
    }

    public static void report(String event, ImError error, long durationMs) {
        report(event, false, durationMs, error);
    }
}
