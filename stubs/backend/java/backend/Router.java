// Backend replacement (a stand-in for the app's server): maps method + path pattern ({name} params) under /api/ to handlers.
package backend;

import backend.Model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Router implements HttpHandler {
    public interface Handler {
        Reply handle(Req q) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        /** Literal segment count when the path matches, else -1; params filled. */
        int match(String[] path, Map<String, String> params) {
            if (path.length != parts.length) return -1;
            int literal = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                else if (parts[i].equals(path[i])) literal++;
                else return -1;
            }
            return literal;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** A route that needs a valid bearer token (401 otherwise). Pattern relative to /api/, e.g. "user/{userId}/subs". */
    public void add(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, false, h)); }

    /** A route without a token (login/*, files). */
    public void open(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, true, h)); }

    public void get(String pattern, Handler h) { add("GET", pattern, h); }

    public void post(String pattern, Handler h) { add("POST", pattern, h); }

    public void put(String pattern, Handler h) { add("PUT", pattern, h); }

    public void patch(String pattern, Handler h) { add("PATCH", pattern, h); }

    public void delete(String pattern, Handler h) { add("DELETE", pattern, h); }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Reply reply;
        byte[] raw;
        try (InputStream in = x.getRequestBody()) {
            raw = in.readAllBytes();
        }
        try {
            reply = dispatch(x, raw);
        } catch (Reply.Fail f) {
            reply = Reply.status(f.status);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        send(x, reply);
    }

    private Reply dispatch(HttpExchange x, byte[] raw) throws Exception {
        String method = x.getRequestMethod().toUpperCase();
        String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override.trim().toUpperCase();
        String full = x.getRequestURI().getRawPath();
        if (!full.startsWith("/api/")) return Reply.status(404);
        String[] path = full.substring(5).split("/");
        for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);

        Route best = null;
        Map<String, String> params = null;
        int bestScore = -1;
        boolean pathKnown = false;
        for (Route r : routes) {
            Map<String, String> p = new HashMap<>();
            int score = r.match(path, p);
            if (score < 0) continue;
            pathKnown = true;
            if (r.method.equals(method) && score > bestScore) {
                best = r;
                params = p;
                bestScore = score;
            }
        }
        if (best == null) return Reply.status(pathKnown ? 405 : 404);

        synchronized (Backend.LOCK) {
            State s = Backend.state();
            User me = null;
            if (!best.open) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                Integer id = s.sessions.get(token);
                me = id == null ? null : s.user(id);
                if (me == null) return Reply.status(401);
            }
            Req q = new Req(method, String.join("/", path), query(x.getRequestURI().getRawQuery()), params, raw, s, me);
            return best.handler.handle(q);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange x, Reply r) throws IOException {
        r.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
        if (r.contentType != null) x.getResponseHeaders().set("Content-Type", r.contentType);
        boolean noBody = r.body == null || r.body.length == 0 || r.status == 204 || x.getRequestMethod().equalsIgnoreCase("HEAD");
        x.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(r.body);
            }
        }
        x.close();
    }
}
