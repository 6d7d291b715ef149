// Stand-in for the app's backend (its real servers cannot be reached from here). A small HTTPS/HTTP server
// on 127.0.0.1:443 and :80 built on the JDK's com.sun.net.httpserver: it answers every host name the app
// uses (a hosts file maps them all to 127.0.0.1), keeps an in-memory store seeded from
// stubs/backend/data.json, and hands each request to the route registered for its path.
package stubhost.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** A path's handler: returns the reply body (String, JSONObject, JSONArray, byte[] or Reply). */
    public interface Route {
        Object handle(Request req) throws Exception;
    }

    /** One parsed request. */
    public static final class Request {
        public String method;
        public String host;
        /** path without leading/trailing slash, e.g. "service/society/sp/login" ("" for the base URL) */
        public String path;
        /** for a prefix route ("a/b/*"): what follows the prefix */
        public String rest = "";
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** query string, urlencoded / multipart form fields, or a JSON body's top-level fields */
        public final Map<String, String> form = new LinkedHashMap<>();
        /** multipart file parts: field name -> bytes (file name in fileNames) */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        /** the body parsed as JSON when it is a JSON object, else null */
        public JSONObject json;

        public String get(String name) { return form.get(name); }

        public String get(String name, String def) {
            String v = form.get(name);
            return v == null ? def : v;
        }

        public boolean has(String name) {
            String v = form.get(name);
            return v != null && !v.isEmpty();
        }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        @Override
        public String toString() { return method + " " + host + "/" + path + " " + form.keySet(); }
    }

    /** A reply with a status and content type; handlers may also return plain bodies. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(byte[] body, String contentType) { return new Reply(200, contentType, body); }
    }

    private static final String[] AREAS = {"LoginRoutes", "DashboardRoutes", "ScanRoutes", "VisitorRoutes",
            "VendorRoutes", "HelperRoutes", "VehicleRoutes", "OrderRoutes", "GroceryRoutes", "BillingRoutes",
            "DeviceRoutes", "PushRoutes", "CallRoutes"};
    private static final String OWNER_KEY = "stubhost.backend.running";

    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private static JSONObject data;
    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;

    private Backend() {}

    // ------------------------------------------------------------------ life cycle

    /** Starts both listeners once and registers every area's routes; later calls do nothing. */
    public static synchronized void start() {
        if (https != null) return;
        // A copy of this class in another class loader (e.g. a Robolectric sandbox) may hold the ports: stop it.
        Object other = System.getProperties().get(OWNER_KEY);
        if (other instanceof AutoCloseable) {
            try { ((AutoCloseable) other).close(); } catch (Exception ignored) { }
        }
        data();
        for (String area : AREAS) {
            try {
                Class.forName("stubhost.backend." + area).getMethod("register").invoke(null);
            } catch (ClassNotFoundException ignored) {
                // that area has no routes yet
            } catch (Exception e) {
                throw new IllegalStateException("register() of " + area + " failed", e);
            }
        }
        try {
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] pass = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(keyStore())) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            ssl.init(kmf.getKeyManagers(), null, null);
            warmUp(ssl);
            https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Backend::serve);
            https.setExecutor(pool);
            http = HttpServer.create();
            http.createContext("/", Backend::serve);
            http.setExecutor(pool);
            bind(https, 443);
            bind(http, 80);
            // the dispatcher threads inherit daemon status from the thread that starts them, so a
            // daemon starter keeps the server from holding the JVM open
            Thread starter = new Thread(() -> {
                https.start();
                http.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub backend could not start", e);
        }
        System.getProperties().put(OWNER_KEY, (AutoCloseable) Backend::stop);
    }

    /**
     * Robolectric puts Conscrypt first among the security providers; the JDK's TLS classes then fail
     * their one-time set-up (EC groups Conscrypt does not know). Let them set up without it.
     */
    private static void warmUp(SSLContext ssl) {
        java.security.Provider[] providers = java.security.Security.getProviders();
        java.util.List<Integer> removed = new ArrayList<>();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().toLowerCase(Locale.ROOT).contains("conscrypt")) {
                java.security.Security.removeProvider(providers[i].getName());
                removed.add(i);
            }
        }
        try {
            ssl.createSSLEngine().getSession();
        } finally {
            for (int i : removed) java.security.Security.insertProviderAt(providers[i], i + 1);
        }
    }

    private static void bind(HttpServer server, int port) throws Exception {
        // another test JVM may be releasing the port: wait a little
        for (int i = 0; ; i++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 50);
                return;
            } catch (BindException e) {
                if (i >= 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    public static synchronized void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        https = null;
        http = null;
        pool = null;
    }

    /** Reloads the store from the data file and forgets recorded requests and uploads (for tests). */
    public static synchronized void reset() {
        data = null;
        data();
        media.clear();
        requests.clear();
    }

    private static File keyStore() throws Exception {
        String p = System.getProperty("stubhost.keystore", System.getProperty("javax.net.ssl.trustStore"));
        File f = new File(p != null ? p : "target/stub-keystore.jks");
        if (!f.exists() && new File("build/stub-network.sh").exists()) {
            new ProcessBuilder("bash", "build/stub-network.sh").inheritIO().start().waitFor();
        }
        return f;
    }

    // ------------------------------------------------------------------ store and routes

    /** The in-memory store (parsed from stubs/backend/data.json); synchronize on it when changing it. */
    public static synchronized JSONObject data() {
        if (data == null) {
            try {
                File f = new File(System.getProperty("stubhost.data", "stubs/backend/data.json"));
                data = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read stubs/backend/data.json (run from the project root)", e);
            }
        }
        return data;
    }

    /** Registers a handler for a path ("a/b", no slashes at the ends); "a/b/*" matches every path under a/b. */
    public static void route(String path, Route handler) {
        routes.put(trim(path), handler);
    }

    /** Keeps an uploaded file so that a later GET of .../name (any host) serves it. */
    public static void storeMedia(String name, byte[] bytes) {
        media.put(name.substring(name.lastIndexOf('/') + 1), bytes);
    }

    /** Requests received so far, oldest first (for tests). */
    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The latest request to a path, or null. */
    public static Request lastRequest(String path) {
        String p = trim(path);
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).path.equals(p)) return requests.get(i);
        }
        return null;
    }

    /** {"error":{"message":...}} */
    public static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"data":...} */
    public static JSONObject ok(Object value) {
        try {
            return new JSONObject().put("data", value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first object of array key whose field equals value (as text), or null. */
    public static JSONObject find(String key, String field, String value) {
        JSONArray a = data().optJSONArray(key);
        if (a == null || value == null) return null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(field, null))) return o;
        }
        return null;
    }

    /** The array under key, created when missing. */
    public static JSONArray list(String key) {
        JSONObject d = data();
        synchronized (d) {
            JSONArray a = d.optJSONArray(key);
            if (a == null) {
                a = new JSONArray();
                try { d.put(key, a); } catch (Exception e) { throw new IllegalStateException(e); }
            }
            return a;
        }
    }

    static String trim(String path) {
        String p = path == null ? "" : path;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    // ------------------------------------------------------------------ serving

    private static void serve(HttpExchange ex) {
        try {
            Request req = parse(ex);
            requests.add(req);
            if (requests.size() > 100) requests.remove(0);
            Route r = routes.get(req.path);
            if (r == null) {
                for (String p = req.path; r == null && !p.isEmpty(); ) {
                    int slash = p.lastIndexOf('/');
                    p = slash < 0 ? "" : p.substring(0, slash);
                    r = routes.get(p.isEmpty() ? "*" : p + "/*");
                    if (r != null) req.rest = req.path.substring(p.isEmpty() ? 0 : p.length() + 1);
                }
            }
            Object out;
            if (r != null) {
                out = r.handle(req);
            } else if (req.path.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp)$")) {
                byte[] stored = media.get(req.path.substring(req.path.lastIndexOf('/') + 1));
                out = stored != null ? Reply.bytes(stored, guessType(stored)) : Reply.bytes(placeholderPng(), "image/png");
            } else {
                System.err.println("[stub backend] no route for " + req.method + " " + req.host + "/" + req.path
                        + " fields=" + req.form.keySet());
                out = Reply.json(404, error("no such path: " + req.path));
            }
            send(ex, out);
        } catch (Throwable t) {
            System.err.println("[stub backend] " + ex.getRequestURI() + " failed: " + t);
            t.printStackTrace();
            try { send(ex, Reply.json(500, error(String.valueOf(t)))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Object out) throws Exception {
        Reply reply;
        if (out instanceof Reply) reply = (Reply) out;
        else if (out instanceof byte[]) reply = Reply.bytes((byte[]) out, guessType((byte[]) out));
        else reply = Reply.json(200, out == null ? "" : out);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
        if (!head && reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
    }

    private static Request parse(HttpExchange ex) throws Exception {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        req.host = ex.getRequestHeaders().getFirst("Host");
        req.path = trim(ex.getRequestURI().getRawPath() == null ? "" : URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"));
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) req.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        urlencoded(ex.getRequestURI().getRawQuery(), req.form);
        try (InputStream in = ex.getRequestBody()) {
            req.body = in.readAllBytes();
        }
        String type = req.headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        String text = req.bodyText().trim();
        if (type.startsWith("multipart/")) {
            multipart(req, req.headers.get("content-type"));
        } else if (type.contains("json") || text.startsWith("{")) {
            try {
                req.json = new JSONObject(text);
                for (java.util.Iterator<String> it = req.json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object v = req.json.opt(k);
                    req.form.put(k, v == null || v == JSONObject.NULL ? "" : String.valueOf(v));
                }
            } catch (Exception notJson) {
                urlencoded(req.bodyText(), req.form);
            }
        } else if (req.body.length > 0) {
            urlencoded(req.bodyText(), req.form);
        }
        return req;
    }

    private static void urlencoded(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static void multipart(Request req, String contentType) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] b = req.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start = skipLine(b, start);
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
            int bodyStart = headerEnd + 4;
            int next = indexOf(b, delim, bodyStart);
            if (next < 0) break;
            int bodyEnd = next - 2; // the CRLF before the delimiter
            if (bodyEnd < bodyStart) bodyEnd = bodyStart;
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            byte[] content = java.util.Arrays.copyOfRange(b, bodyStart, bodyEnd);
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, content);
                    req.fileNames.put(name, fileName);
                } else {
                    req.form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        if (m.find()) return m.group(1);
        m = java.util.regex.Pattern.compile("(?i)[; ]" + param + "=([^;\\r\\n]*)").matcher(headers);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int skipLine(byte[] b, int i) {
        while (i < b.length && b[i] != '\n') i++;
        return i + 1;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String guessType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == '%' && b[1] == 'P') return "application/pdf";
        return "application/octet-stream";
    }

    private static byte[] placeholder;

    /** A 16x16 grey PNG, built by hand (no imaging library needed). */
    public static synchronized byte[] placeholderPng() {
        if (placeholder != null) return placeholder;
        try {
            int w = 16, h = 16;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++) { raw.write(0xb0); raw.write(0xb0); raw.write(0xb0); }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            byte[] buf = new byte[4096];
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            ihdr.write(new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            placeholder = png.toByteArray();
            return placeholder;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        int n = body.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
