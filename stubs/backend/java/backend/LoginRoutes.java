// Backend replacement (a stand-in for the app's server): login/* routes, the SSO stand-in and the company logo.
package backend;

import backend.Model.User;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

final class LoginRoutes {
    private LoginRoutes() {}

    static void register(Router r) {
        r.open("POST", "login/check/version", LoginRoutes::version);
        r.open("POST", "login/check/email", LoginRoutes::email);
        r.open("POST", "login", LoginRoutes::login);
        r.open("POST", "login/pw/reset", LoginRoutes::reset);
        r.open("POST", "login/pw/refresh", LoginRoutes::refresh);
        r.open("POST", "login/sso/request/url", LoginRoutes::ssoUrl);
        r.open("GET", "login/sso/auth", LoginRoutes::ssoAuth);
        r.open("GET", "files/{name}", LoginRoutes::file);
    }

    /** The bare text true when this device's version is accepted, else false. */
    static Reply version(Req q) {
        List<String> accepted = q.s.company.versions.getOrDefault(q.str("device"), List.of());
        return Reply.text("application/json", String.valueOf(accepted.contains(q.str("version"))));
    }

    /** The company's logo and SSO flag for a known e-mail. */
    static Reply email(Req q) {
        if (q.s.userByEmail(q.str("email")) == null) return Reply.status(404);
        JsonObject o = new JsonObject();
        o.addProperty("logo", Backend.BASE + q.s.company.logo);
        o.addProperty("hasSSO", q.s.company.hasSso);
        return Reply.json(o);
    }

    /** A fresh access token; 400 for an unknown user or a wrong password. */
    static Reply login(Req q) {
        User u = q.s.userByEmail(q.str("username"));
        if (u == null || !u.password.equals(q.str("pw"))) return Reply.status(400);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", q.s.issueToken(u));
        return Reply.json(o);
    }

    /** Keeps a reset token for the mail link; 400 while an earlier one is fresh. */
    static Reply reset(Req q) {
        User u = q.s.userByEmail(q.str("email"));
        if (u == null) return Reply.status(404);
        if (q.s.freshReset(u.id) != null) return Reply.status(400);
        q.s.resets.put(u.id, new State.Reset(Backend.randomToken(), LocalDateTime.now()));
        System.out.println("backend: password reset mail for " + u.email + ": " + Backend.resetLinkFor(u.email));
        return Reply.noContent();
    }

    /** Sets the new password for the holder of a fresh reset token. */
    static Reply refresh(Req q) {
        String token = q.str("token"), pw = q.str("pw");
        for (User u : q.s.users) {
            State.Reset r = q.s.freshReset(u.id);
            if (r == null || !r.token.equals(token)) continue;
            int digits = pw.replaceAll("\\D", "").length();
            if (pw.length() < 6 || digits < 2 || pw.length() - digits < 2) return Reply.status(400);
            u.password = pw;
            q.s.resets.remove(u.id);
            return Reply.noContent();
        }
        return Reply.status(400);
    }

    /** Where the sign-in page is; 403 when the company has no SSO. */
    static Reply ssoUrl(Req q) {
        if (!q.s.company.hasSso) return Reply.status(403);
        JsonObject o = new JsonObject();
        o.addProperty("url", Backend.BASE + "login/sso/auth?redirect_uri=" + URLEncoder.encode(Backend.SSO_REDIRECT, StandardCharsets.UTF_8));
        return Reply.json(o);
    }

    /**
     * SSO stand-in: GET login/sso/auth?email=..&redirect_uri=.. signs a known user in and redirects to
     * redirect_uri?a=<token>; without an e-mail it shows a one-field sign-in form.
     */
    static Reply ssoAuth(Req q) {
        if (!q.s.company.hasSso) return Reply.status(403);
        String redirect = q.queryParam("redirect_uri").isEmpty() ? Backend.SSO_REDIRECT : q.queryParam("redirect_uri");
        String email = q.queryParam("email");
        if (email.isEmpty()) {
            return Reply.html("<!DOCTYPE html><html><body><form method=\"get\" action=\"auth\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + Docs.esc(redirect) + "\">"
                    + "<label>E-mail <input name=\"email\" type=\"email\"></label> <button>Sign in</button></form></body></html>");
        }
        User u = q.s.userByEmail(email);
        if (u == null) return Reply.status(404);
        return Reply.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "a=" + q.s.issueToken(u));
    }

    private static byte[] logo;

    /** The company logo, a small PNG drawn here. */
    static Reply file(Req q) throws IOException {
        if (!q.s.company.logo.equals("files/" + q.param("name"))) return Reply.status(404);
        if (logo == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x1E, 0x5A, 0x96));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(24, 24, 48, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            logo = out.toByteArray();
        }
        return new Reply(200, "image/png", logo);
    }
}
