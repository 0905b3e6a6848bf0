// Stands in for the wallet/TSM backend (the HTTPS hosts named in endpoint/): a small HTTP server on loopback.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Answers the app's requests with replies built from them, and keeps in memory what a request
 * creates (an issued card, an order, a car key) so later requests see it. One handler per path
 * prefix; a prefix may hold "%s" where the app's paths carry the endpoint's action.
 *
 * It holds no secure-element keys and takes no payment: orders stay unpaid.
 *
 * Start it with start(), then set the system property tsm.backend.port to getPort() so every
 * endpoint of the app points here.
 */
public class BackendServer {
    public static final String PORT_PROPERTY = "tsm.backend.port";

    /** Answers one request. */
    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private static final class Route {
        final String prefix;
        final Pattern pattern;
        final Handler handler;

        Route(String prefix, Handler handler) {
            this.prefix = prefix;
            this.pattern = Pattern.compile("/?" + Pattern.quote(prefix).replace("%s", "\\E[^/]+\\Q") + "(/.*)?");
            this.handler = handler;
        }
    }

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Call> received = new CopyOnWriteArrayList<>();
    private final State state = new State();
    private HttpServer server;

    public BackendServer() {
        WalletHandlers.register(this);
        TsmSessionHandlers.register(this);
        CardApiHandlers.register(this);
        RequestHandlers.register(this);
        QrBankCardHandlers.register(this);
        CarKeyHandlers.register(this);
        BankCardHandlers.register(this);
        VersionControlHandlers.register(this);
        CardHolderHandlers.register(this);
        Ese2Handlers.register(this);
        TransitSessionHandlers.register(this);
        DoorCardHandlers.register(this);
        AppletUpgradeHandlers.register(this);
        CarKeyTaskHandlers.register(this);
        QuickPayHandlers.register(this);
    }

    /**
     * Adds a handler for the paths that start with prefix (e.g. "api/%s/carKey/v2/list"). A
     * longer prefix wins over a shorter one; a handler for a prefix already handled replaces it.
     */
    public BackendServer handle(String prefix, Handler handler) {
        routes.removeIf(r -> r.prefix.equals(prefix));
        routes.add(new Route(prefix, handler));
        routes.sort((a, b) -> b.prefix.length() - a.prefix.length());
        return this;
    }

    public State getState() {
        return state;
    }

    /** Every request answered so far, oldest first. */
    public List<Call> getReceived() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    public synchronized BackendServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return this;
    }

    /** Starts the server and points the app's endpoints at it. */
    public BackendServer startAndPointApp() throws IOException {
        start();
        System.setProperty(PORT_PROPERTY, String.valueOf(getPort()));
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            String port = String.valueOf(getPort());
            server.stop(0);
            server = null;
            if (port.equals(System.getProperty(PORT_PROPERTY))) {
                System.clearProperty(PORT_PROPERTY);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            call = Call.read(exchange, state);
            received.add(call);
            Route route = null;
            for (Route r : routes) {
                if (r.pattern.matcher(call.path).matches()) {
                    route = r;
                    break;
                }
            }
            reply = route == null ? Reply.status(404, "no handler for " + call.path) : route.handler.handle(call);
        } catch (RuntimeException | IOException e) {
            reply = Reply.status(500, e.toString());
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request as received: method, path, parameters (query and form body), headers. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final String body;
        public final State state;

        Call(String method, String path, Map<String, String> params, Map<String, String> headers, String body,
             State state) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
            this.state = state;
        }

        static Call read(HttpExchange ex, State state) throws IOException {
            String body = readAll(ex.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            String method = ex.getRequestMethod();
            String override = headers.get("x-http-method-override");
            if (override != null) {
                method = override;
            }
            return new Call(method, ex.getRequestURI().getPath(), params, headers, body, state);
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String v = params.get(name);
            return v == null ? fallback : v;
        }

        /** The JSON body of a request that sent one. */
        public JsonObject json() {
            return new Gson().fromJson(body, JsonObject.class);
        }

        /** The bytes of a protobuf message sent base64-encoded in the parameter "req". */
        public byte[] protoParam(String name) {
            String v = params.get(name);
            return v == null ? new byte[0] : Base64.getDecoder().decode(v.trim());
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** Status, content type and body of an answer. */
    public static final class Reply {
        private static final Gson GSON = new Gson();

        final int status;
        final String contentType;
        final String body;
        /** A binary body (a picture), sent instead of body when set. */
        byte[] bytes;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply bytes(String contentType, byte[] bytes) {
            Reply reply = new Reply(200, contentType, "");
            reply.bytes = bytes;
            return reply;
        }

        /** {"errCode": 0, "errDesc": "", "data": data} */
        public static Reply data(Object data) {
            return envelope(0, "", data);
        }

        /** The TSM card APIs' envelope, whose success code is 200: {"errCode": 200, "errDesc": "", "data": data}. */
        public static Reply api(Object data) {
            return envelope(200, "", data);
        }

        /** A TSM card API refusal (errCode other than 200) with its errInfo, which may be null. */
        public static Reply apiError(int errCode, String errDesc, Object errInfo) {
            JsonObject o = new JsonObject();
            o.addProperty("errCode", errCode);
            o.addProperty("errDesc", errDesc);
            if (errInfo != null) {
                o.add("errInfo", errInfo instanceof JsonElement ? (JsonElement) errInfo : GSON.toJsonTree(errInfo));
            }
            return new Reply(200, "application/json;charset=UTF-8", o.toString());
        }

        /** A reply whose errCode is not 0. */
        public static Reply error(int errCode, String errDesc) {
            return envelope(errCode, errDesc, null);
        }

        public static Reply envelope(int errCode, String errDesc, Object data) {
            JsonObject o = new JsonObject();
            o.addProperty("errCode", errCode);
            o.addProperty("errDesc", errDesc);
            if (data != null) {
                JsonElement d = data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data);
                o.add("data", d);
            }
            return new Reply(200, "application/json;charset=UTF-8", o.toString());
        }

        /** A protobuf message as base64 text, as the TSM session calls answer. */
        public static Reply proto(MessageLite message) {
            return new Reply(200, "text/plain;charset=UTF-8", Base64.getEncoder().encodeToString(message.toByteArray()));
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain;charset=UTF-8", text);
        }

        public static Reply status(int status, String message) {
            return new Reply(status, "text/plain;charset=UTF-8", message == null ? "" : message);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
