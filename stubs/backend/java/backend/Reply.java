// Backend replacement (a stand-in for the app's server): an HTTP reply, with helpers for the statuses the app reads.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    static final Gson OUT = new GsonBuilder().disableHtmlEscaping().create();

    public final int status;
    public final String contentType;
    public final byte[] body;                     // null = no body
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** 200 with JSON. */
    public static Reply json(JsonElement e) { return text("application/json; charset=utf-8", OUT.toJson(e)); }

    /** 200 with a text body, e.g. the bare {@code true} of the version check. */
    public static Reply text(String contentType, String text) {
        return new Reply(200, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) { return text("text/html; charset=utf-8", html); }

    /** A status without a body: 204 done/empty, 400, 403, 404, ... */
    public static Reply status(int code) { return new Reply(code, null, null); }

    public static Reply noContent() { return status(204); }

    /** 200 with a file; the name goes to Content-Disposition. */
    public static Reply file(String contentType, byte[] data, String fileName) {
        Reply r = new Reply(200, contentType, data);
        r.headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        return r;
    }

    public static Reply redirect(String location) {
        Reply r = new Reply(302, null, null);
        r.headers.put("Location", location);
        return r;
    }

    /** Thrown from a handler to answer with a bare status, e.g. {@code throw Reply.fail(404)}. */
    public static Fail fail(int status) { return new Fail(status); }

    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        Fail(int status) {
            super("status " + status, null, false, false);
            this.status = status;
        }
    }
}
