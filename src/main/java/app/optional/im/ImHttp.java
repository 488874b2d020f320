package app.optional.im;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The core's one request helper: JSON over HTTP POST to the config's httpHost plus a path. Every
 * request carries the session's token and PPE switch; the server answers {code, message, data}.
 */
final class ImHttp {
    /** the server's code for a token it does not accept */
    static final int CODE_TOKEN_REJECTED = 401;
    /** the core's code for a request that got no answer */
    static final int CODE_NETWORK = -9999;

    static final Gson GSON = new Gson();

    private ImHttp() {
    }

    /** Thrown by {@link #call} with the server's or the network's error. */
    static class Failure extends Exception {
        final ImError error;

        Failure(ImError error) {
            super(error.message);
            this.error = error;
        }
    }

    /**
     * Sends one request on the calling (background) thread and returns the data of a successful
     * answer. A rejected token is reported through ModuleRegistry.
     */
    static JsonElement call(String path, Object body) throws Failure {
        ImInitConfig config = ImLoginManager.getInstance().getConfig();
        if (config == null || config.httpHost == null) {
            throw new Failure(new ImError(CODE_NETWORK, "not inited"));
        }
        JsonObject answer;
        try {
            answer = JsonParser.parseString(postRaw(config.httpHost + path, GSON.toJson(body), true)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            ImLogger.warn("request " + path + " failed: " + e);
            throw new Failure(new ImError(CODE_NETWORK, String.valueOf(e.getMessage())));
        }
        int code = answer.has("code") ? answer.get("code").getAsInt() : CODE_NETWORK;
        if (code != 0) {
            if (code == CODE_TOKEN_REJECTED) {
                ModuleRegistry.tokenRejected();
            }
            String message = answer.has("message") ? answer.get("message").getAsString() : "";
            throw new Failure(new ImError(code, message));
        }
        return answer.get("data");
    }

    /**
     * Sends one request in the background; the callback gets the answer's data as the given type,
     * or the failure, on the main looper.
     */
    static <T> void post(final String path, final Object body, final Type type, final ResultCallback<T> callback) {
        AsyncTaskRunner.runInBackground(() -> {
            try {
                final T data = GSON.fromJson(call(path, body), type);
                if (callback != null) {
                    AsyncTaskRunner.runOnMain(() -> callback.onSuccess(data));
                }
            } catch (final Failure failure) {
                if (callback != null) {
                    AsyncTaskRunner.runOnMain(() -> callback.onFailure(failure.error));
                }
            }
        });
    }

    /** One POST of a JSON body; with the session, the token and PPE switch go along as headers. */
    static String postRaw(String url, String json, boolean withSession) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (withSession) {
                connection.setRequestProperty("X-Im-Token", ImSessionState.token == null ? "" : ImSessionState.token);
                connection.setRequestProperty("X-Im-Ppe", String.valueOf(ImSessionState.ppeEnabled));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
