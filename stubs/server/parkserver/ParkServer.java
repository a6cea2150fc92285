/*
 * Stand-in for the park's servers (the app's API server, the platform and venue servers, the
 * mini-app server and the cinema ticket partner): a small HTTP server on this machine's loopback.
 * Its port is a setting (system property "park.port", default 8090); the app's string resources
 * and MainApplication.ServerUrl point at it. Each API module registers its routes here.
 */
package parkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ParkServer {

    /** One request: the path has "//" folded to "/"; params are the decoded query and form fields. */
    public static final class Request {
        public String method;
        public String path;
        public String rawQuery;
        public byte[] body;
        public String contentType;
        public final Map<String, String> params = new LinkedHashMap<>();

        public String body() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One answer. */
    public static final class Answer {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Answer json(String json) {
            return new Answer(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Answer html(String html) {
            return new Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Answer notFound() {
            return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Answer handle(Request request) throws Exception;
    }

    private static ParkServer running;

    private final HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();

    private ParkServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    /** Starts the server once for this JVM (later calls return the same one). */
    public static synchronized ParkServer start() throws IOException {
        if (running == null) {
            running = new ParkServer(Integer.getInteger("park.port", 8090));
            HybridApi.register(running);
            NativeApi.register(running);
            running.http.start();
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("park server stand-in on http://127.0.0.1:" + Integer.getInteger("park.port", 8090) + "/");
    }

    /** Answers one path exactly (case-insensitive, "//" folded). */
    public void route(String path, Handler handler) {
        routes.put(normalize(path).toLowerCase(Locale.ROOT), handler);
    }

    /** Answers every path under a prefix (the longest prefix wins). */
    public void routePrefix(String prefix, Handler handler) {
        prefixes.put(normalize(prefix).toLowerCase(Locale.ROOT), handler);
    }

    static String normalize(String path) {
        return path.replaceAll("/{2,}", "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = read(exchange);
            Handler handler = routes.get(request.path.toLowerCase(Locale.ROOT));
            if (handler == null) {
                String best = null;
                for (String prefix : prefixes.keySet()) {
                    if (request.path.toLowerCase(Locale.ROOT).startsWith(prefix)
                            && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                handler = best == null ? null : prefixes.get(best);
            }
            answer = handler == null ? Answer.notFound() : handler.handle(request);
            if (answer == null) answer = Answer.notFound();
        } catch (Exception e) {
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        java.net.URI uri = exchange.getRequestURI();
        // "//api/x" reaches us as an authority "api" and a path "/x": put the first segment back.
        request.path = normalize(uri.getScheme() == null && uri.getRawAuthority() != null
                ? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath());
        request.rawQuery = exchange.getRequestURI().getRawQuery();
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            request.body = bytes.toByteArray();
        }
        parse(request.rawQuery, request.params);
        if (request.contentType != null && request.contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(request.body(), request.params);
        }
        return request;
    }

    static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
