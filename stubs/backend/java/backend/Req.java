// Backend replacement (a stand-in for the app's server): one request as a handler sees it (path params, query, JSON body, user).
package backend;

import backend.Model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Req {
    public final String method;          // after X-HTTP-Method-Override
    public final String path;            // relative to /api/, without the query
    public final Map<String, String> query;
    public final Map<String, String> params;
    public final byte[] raw;
    public final State s;
    /** The token's user; null on open routes. */
    public final User me;
    private JsonObject body;

    Req(String method, String path, Map<String, String> query, Map<String, String> params, byte[] raw, State s, User me) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.params = params;
        this.raw = raw;
        this.s = s;
        this.me = me;
    }

    /** The user's language, "en" on open routes. */
    public String lang() { return me == null ? "en" : me.language; }

    /** A {name} of the route pattern as an int; 404 when not a number. */
    public int id(String name) {
        try { return Integer.parseInt(params.get(name)); } catch (RuntimeException e) { throw Reply.fail(404); }
    }

    public String param(String name) { return params.get(name); }

    public String queryParam(String name) { return query.getOrDefault(name, ""); }

    /** The JSON body; {} when empty, 400 when not a JSON object. */
    public JsonObject body() {
        if (body == null) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            try {
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw Reply.fail(400);
            }
        }
        return body;
    }

    public boolean has(String key) { return body().has(key) && !body().get(key).isJsonNull(); }

    /** A body field as text ("" when absent); numbers and booleans as their text. */
    public String str(String key) {
        if (!has(key)) return "";
        JsonElement e = body().get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A body field as int, given as number or numeric string; 400 when absent or not a number. */
    public int num(String key) {
        try { return Integer.parseInt(str(key).trim()); } catch (NumberFormatException e) { throw Reply.fail(400); }
    }

    /** A body field as boolean, given as boolean or "true"/"false". */
    public boolean bool(String key) { return Boolean.parseBoolean(str(key).trim()); }

    /** A field that may hold JSON as text (to_who, cluster_ids, ...): parsed once more; 400 when broken. */
    public JsonElement inner(String key) {
        if (!has(key)) throw Reply.fail(400);
        JsonElement e = body().get(key);
        if (e.isJsonPrimitive() && ((JsonPrimitive) e).isString()) {
            try { return JsonParser.parseString(e.getAsString()); } catch (RuntimeException x) { throw Reply.fail(400); }
        }
        return e;
    }

    /** A list of ids, given as a JSON array or as its text ("[4, 7]"). */
    public List<Integer> ints(String key) { return ints(inner(key)); }

    public static List<Integer> ints(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (e == null || !e.isJsonArray()) throw Reply.fail(400);
        for (JsonElement x : (JsonArray) e) {
            try { out.add(Integer.parseInt(x.getAsString().trim())); } catch (RuntimeException ex) { throw Reply.fail(400); }
        }
        return out;
    }
}
