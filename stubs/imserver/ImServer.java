// Stand-in for the IM server and its token (sign-in) endpoint: a small in-memory server on loopback
// ports chosen at start. HTTP (com.sun.net.httpserver) takes the core's JSON POSTs, a WebSocket
// server (org.java-websocket) pushes each change to the clients it concerns. Started in-process by
// the example and the tests, or from the command line by main.
package imserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImServer {
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_TOKEN_REJECTED = 401;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_NOT_FOUND = 404;
    /** the token service's code for a uid it issues no token to */
    public static final int TOKEN_BAD_UID = 1;
    static final int CLOSE_TOKEN_REJECTED = 4001;

    /** One request path: the caller's uid and the JSON body in, the answer's data out. */
    public interface Route {
        Object handle(long uid, JsonObject body) throws Fail;
    }

    /** A refused request: its code and message go back to the client. */
    public static class Fail extends Exception {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Gson gson = new Gson();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<Long, String> tokenOfUid = new ConcurrentHashMap<>();
    private final Map<String, Long> uidOfToken = new ConcurrentHashMap<>();
    private final Map<WebSocket, Long> sockets = new ConcurrentHashMap<>();
    /** per user, every event pushed to them, for pulls while their socket is down */
    private final Map<Long, List<JsonObject>> events = new HashMap<>();
    private long seq;
    private HttpServer http;
    private Sockets ws;
    public final UserRoutes users = new UserRoutes(this);

    /** uploaded files by id, served at file/{id} */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Conversations conversations = new Conversations(this);
    public final Broadcasts broadcasts = new Broadcasts(this);

    private ImServer() {
        route("pull", this::pull);
        route("file/upload", (uid, body) -> {
            String id = UUID.randomUUID() + "-" + body.get("name").getAsString();
            files.put(id, java.util.Base64.getDecoder().decode(body.get("data").getAsString()));
            return java.util.Collections.singletonMap("url", httpUrl() + "file/" + id);
        });
    }

    /** Starts both servers on loopback ports that are free. */
    public static ImServer start() throws IOException, InterruptedException {
        ImServer server = new ImServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.ws = server.new Sockets();
        server.ws.start();
        if (!server.ws.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket server did not start");
        }
        return server;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    /** ends with "/" */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort() + "/ws";
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Issues a new token for the uid; the uid's earlier token is rejected from now on. */
    public synchronized String issueToken(long uid) {
        String old = tokenOfUid.put(uid, UUID.randomUUID().toString());
        if (old != null) {
            uidOfToken.remove(old);
            for (Map.Entry<WebSocket, Long> entry : sockets.entrySet()) {
                if (entry.getValue() == uid) {
                    entry.getKey().close(CLOSE_TOKEN_REJECTED, "token replaced");
                }
            }
        }
        uidOfToken.put(tokenOfUid.get(uid), uid);
        return tokenOfUid.get(uid);
    }

    /** Sends an event to the user's sockets and keeps it for the user's pulls. */
    public synchronized void push(long uid, int inbox, String type, Object data) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("inbox", inbox);
        event.addProperty("seq", ++seq);
        event.add("data", gson.toJsonTree(data));
        events.computeIfAbsent(uid, k -> new ArrayList<>()).add(event);
        send(uid, event);
    }

    /** Sends an event to every connected socket; it is not kept. */
    public void pushAll(String type, Object data) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("data", gson.toJsonTree(data));
        String text = event.toString();
        for (WebSocket socket : sockets.keySet()) {
            socket.send(text);
        }
    }

    private void send(long uid, JsonObject event) {
        for (Map.Entry<WebSocket, Long> entry : sockets.entrySet()) {
            if (entry.getValue() == uid && entry.getKey().isOpen()) {
                entry.getKey().send(event.toString());
            }
        }
    }

    /** {inbox, since}: the user's events of that inbox after the given sequence number. */
    private synchronized Object pull(long uid, JsonObject body) {
        int inbox = body.get("inbox").getAsInt();
        long since = body.get("since").getAsLong();
        JsonArray result = new JsonArray();
        for (JsonObject event : events.getOrDefault(uid, new ArrayList<>())) {
            if (event.get("inbox").getAsInt() == inbox && event.get("seq").getAsLong() > since) {
                result.add(event);
            }
        }
        JsonObject data = new JsonObject();
        data.add("events", result);
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        String path = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("file/") && files.containsKey(path.substring(5))) {
            byte[] file = files.get(path.substring(5));
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            Object data;
            if (path.equals("token")) {
                long uid = body.get("uid").getAsLong();
                if (uid <= 0) {
                    throw new Fail(TOKEN_BAD_UID, "no token for uid " + uid);
                }
                data = java.util.Collections.singletonMap("token", issueToken(uid));
            } else {
                Long uid = uidOfToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Im-Token")));
                if (uid == null) {
                    throw new Fail(CODE_TOKEN_REJECTED, "token rejected");
                }
                Route route = routes.get(path);
                if (route == null) {
                    throw new Fail(CODE_NOT_FOUND, "no such request: " + path);
                }
                data = route.handle(uid, body);
            }
            answer.addProperty("code", 0);
            answer.addProperty("message", "ok");
            answer.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
        } catch (Fail fail) {
            answer.addProperty("code", fail.code);
            answer.addProperty("message", fail.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("code", CODE_BAD_REQUEST);
            answer.addProperty("message", "bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The push socket: a client with a valid token in its query stays connected. */
    private class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        /** Takes a socket with a valid token in before the client hears that it is open. */
        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake handshake)
                throws InvalidDataException {
            String descriptor = handshake.getResourceDescriptor();
            int query = descriptor.indexOf('?');
            for (String pair : query < 0 ? new String[0] : descriptor.substring(query + 1).split("&")) {
                Long uid = pair.startsWith("token=") ? uidOfToken.get(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8)) : null;
                if (uid != null) {
                    sockets.put(conn, uid);
                }
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, handshake);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!sockets.containsKey(conn)) {
                conn.close(CLOSE_TOKEN_REJECTED, "token rejected");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            sockets.remove(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        ImServer server = start();
        System.out.println("IM server stand-in: http " + server.httpUrl() + " websocket " + server.wsUrl());
        Thread.currentThread().join();
    }
}
