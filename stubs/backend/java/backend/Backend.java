// Backend replacement (a stand-in for the app's server): starts the HTTPS server on 443 at the address the hosts file gives the API host and holds the in-memory state.
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.Executors;

public final class Backend {
    public static final String HOST = "api.survey-backend.example";
    public static final String BASE = "https://" + HOST + "/api/";
    /** Where the SSO stand-in sends the browser when none is given (the app's redirect URL). */
    public static final String SSO_REDIRECT = "https://app.example/redirectsso";
    /** A password reset token stays fresh this long; asking again meanwhile gives 400. */
    public static final int RESET_MINUTES = 24 * 60;

    static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile State state;
    private static HttpsServer server;

    private Backend() {}

    /** Every route group registers here, one line each. */
    static Router routes() {
        Router r = new Router();
        LoginRoutes.register(r);
        AccountRoutes.register(r);
        CatalogueRoutes.register(r);
        ReportRoutes.register(r);
        PeopleRoutes.register(r);
        PendingRoutes.register(r);
        FeedbackRoutes.register(r);
        HistoryRoutes.register(r);
        QuestionRoutes.register(r);
        ProcessRoutes.register(r);
        OtherReportRoutes.register(r);
        return r;
    }

    /** Starts the server once per JVM; its threads are daemons. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            state();
            Path ks = Paths.get(System.getProperty("backend.keystore", "target/backend.p12"));
            char[] pw = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            // The first TLS provider: under Robolectric that is Conscrypt, which breaks the JDK engine's EC setup.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            int port = Integer.getInteger("backend.port", 443);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", routes());
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("backend replacement failed to start on " + HOST + ":" + Integer.getInteger("backend.port", 443)
                    + " with keystore " + System.getProperty("backend.keystore", "target/backend.p12") + ": " + e, e);
        }
    }

    /** Reloads the seed: sessions, reset tokens and every write are gone. */
    public static synchronized void reset() {
        State fresh = load();
        synchronized (LOCK) {
            state = fresh;
        }
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        System.out.println("Backend replacement listening on https://" + HOST + ":"
                + Integer.getInteger("backend.port", 443) + "/api/ as " + HOST);
        Thread.currentThread().join();
    }

    /** The current state; hold LOCK (handlers do) when changing it from outside a route. */
    public static State state() {
        if (state == null) {
            synchronized (LOCK) {
                if (state == null) state = load();
            }
        }
        return state;
    }

    /** The token that the reset mail of this user would carry (null when none is fresh). */
    public static String resetTokenFor(String email) {
        synchronized (LOCK) {
            Model.User u = state().userByEmail(email);
            State.Reset r = u == null ? null : state().freshReset(u.id);
            return r == null ? null : r.token;
        }
    }

    /** The link of the reset mail, as the app's VIEW filter takes it: it contains "token" and ends with the token. */
    public static String resetLinkFor(String email) {
        String t = resetTokenFor(email);
        return t == null ? null : "https://app.survey-backend.example/token/" + t;
    }

    /** Signs a known user in, as login would, and returns the access token (null for an unknown e-mail). */
    public static String login(String email) {
        synchronized (LOCK) {
            Model.User u = state().userByEmail(email);
            return u == null ? null : state().issueToken(u);
        }
    }

    static String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }

    private static State load() {
        Path seed = Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"));
        try {
            return State.load(seed);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + seed.toAbsolutePath(), e);
        }
    }
}
