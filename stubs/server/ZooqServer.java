package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the chat server at zooq_host, on this machine over https: the web app's page,
 * which starts a session as the login does, the task actions (POST /api/phase1/tasks/CH/TASK with
 * {"done": true} or {"snooze": minutes}) and the call signals (POST /api/phase1/calls/signal with
 * {peer_id, call_id, kind}), each needing the session cookie and the x-superapp-request header.
 * A GET of the same paths (signals: ?peer=ID) tells the state. It makes its certificate for
 * localhost with keytool in target/tls: server.p12, and trust.p12 for the JVM that calls it.
 *
 * Run: java stubs/server/ZooqServer.java [port, 8443 by default]
 */
public class ZooqServer {
    static final char[] PASSWORD = "zooq-local".toCharArray();
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|-?\\d+))");
    static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)zooq_session=([0-9a-f]+)");
    static final Pattern TASK = Pattern.compile("/api/phase1/tasks/([a-f0-9-]+)/([a-f0-9-]+)");

    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    static final Map<String, List<Map<String, Object>>> signals = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File tls = new File("target/tls");
        File keys = new File(tls, "server.p12");
        if (!keys.exists()) makeCertificate(tls, keys);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ZooqServer::handle);
        server.start();
        System.out.println("zooq stand-in server on https://localhost:" + port);
    }

    static void makeCertificate(File tls, File keys) throws Exception {
        tls.mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File cert = new File(tls, "localhost.cer");
        String pass = new String(PASSWORD);
        run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", pass);
        run(keytool, "-exportcert", "-rfc", "-alias", "localhost", "-keystore", keys.getPath(),
                "-storepass", pass, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(),
                "-keystore", new File(tls, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", pass);
    }

    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if ("/".equals(path) && !post) {
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            String session = HexFormat.of().formatHex(id);
            sessions.add(session);
            ex.getResponseHeaders().add("set-cookie", "zooq_session=" + session + "; Path=/; Secure; HttpOnly");
            reply(ex, 200, "text/html", "<!doctype html><title>Zooq</title><div id=app></div>");
            return;
        }
        if (!signedIn(ex)) {
            reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        Map<String, String> body = post ? fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
        Matcher task = TASK.matcher(path);
        if (task.matches()) {
            String key = task.group(1) + "/" + task.group(2);
            if (post) {
                Map<String, Object> state = tasks.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
                if ("true".equals(body.get("done"))) state.put("done", true);
                if (body.containsKey("snooze")) {
                    state.put("snoozed_until", System.currentTimeMillis() + 60_000L * Long.parseLong(body.get("snooze")));
                }
            }
            reply(ex, 200, "application/json", json(tasks.getOrDefault(key, Map.of())));
        } else if ("/api/phase1/calls/signal".equals(path)) {
            if (post) {
                if (body.get("peer_id") == null || body.get("call_id") == null || body.get("kind") == null) {
                    reply(ex, 400, "application/json", "{\"error\":\"peer_id, call_id and kind are needed\"}");
                    return;
                }
                Map<String, Object> signal = new HashMap<>();
                signal.put("call_id", body.get("call_id"));
                signal.put("kind", body.get("kind"));
                signals.computeIfAbsent(body.get("peer_id"), k -> new ArrayList<>()).add(signal);
                reply(ex, 200, "application/json", "{\"ok\":true}");
                return;
            }
            String query = ex.getRequestURI().getQuery();
            String peer = query != null && query.startsWith("peer=") ? query.substring(5) : "";
            StringBuilder list = new StringBuilder("[");
            for (Map<String, Object> s : signals.getOrDefault(peer, List.of())) {
                list.append(list.length() > 1 ? "," : "").append(json(s));
            }
            reply(ex, 200, "application/json", list.append("]").toString());
        } else {
            reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    /** A request of a signed-in page: its session cookie and the app's request header. */
    static boolean signedIn(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("cookie");
        Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
        return m.find() && sessions.contains(m.group(1))
                && "1".equals(ex.getRequestHeaders().getFirst("x-superapp-request"));
    }

    /** The fields of a flat JSON object: strings unescaped as far as the app sends them. */
    static Map<String, String> fields(String body) {
        Map<String, String> out = new HashMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            out.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        return out;
    }

    static String json(Map<String, Object> map) {
        StringBuilder out = new StringBuilder("{");
        map.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append('"').append(k).append("\":")
                .append(v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : v));
        return out.append("}").toString();
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("content-type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
