// Stand-in for the app's backend HTTP API, which cannot be had. Small in-memory server for local runs and tests.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The JDK's HttpsServer with a route table + request parsing + sessions.
 * Areas register routes with {@link #route}; handlers return data
 * (wrapped as {"code":200,"msg":"success","data":...}), a {@link Reply}, or throw {@link Fail} for an error envelope.
 */
public class StubServer {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public interface Handler { Object handle(Req req) throws Exception; }

    /** Error answer: HTTP 200 with {"code":code,"msg":msg}. */
    public static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;
        public Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** A finished HTTP answer. */
    public static class Reply {
        public final int status; public final String type; public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        public static Reply envelope(int code, String msg, Object data) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("msg", msg);
            o.add("data", GSON.toJsonTree(data));
            return json(200, o);
        }
        /** ResultData success (code 200). */
        public static Reply ok(Object data) { return envelope(200, "success", data); }
        /** ResultDataZero success (code 0): config and IM online count. */
        public static Reply zero(Object data) { return envelope(0, "", data); }
        public static Reply err(int code, String msg) { return envelope(code, msg, null); }
        /** Answers the exchange with this reply. */
        void send(HttpExchange ex) throws IOException {
            headers.forEach(ex.getResponseHeaders()::add);
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }
    }

    public static class Session {
        public final String id;
        /** captcha type ("20".."24") -> code text */
        public final Map<String, String> captcha = new ConcurrentHashMap<>();
        /** free slot for later areas */
        public final Map<String, Object> attrs = new ConcurrentHashMap<>();
        Session(String id) { this.id = id; }
    }

    /** One uploaded multipart part. */
    public static class Part {
        public final String name, filename, type; public final byte[] data;
        Part(String name, String filename, String type, byte[] data) { this.name = name; this.filename = filename; this.type = type; this.data = data; }
    }

    /** A recorded request, as tests see it. */
    public static class Rec {
        public final String method, path;
        public final Map<String, String> query, params;
        public final Map<String, List<String>> headers;
        Rec(String method, String path, Map<String, String> query, Map<String, String> params, Map<String, List<String>> headers) {
            this.method = method; this.path = path; this.query = query; this.params = params; this.headers = headers;
        }
        public String header(String name) { List<String> v = headers.get(name); return v == null || v.isEmpty() ? null : v.get(0); }
        @Override public String toString() { return method + " " + path + " " + query + " " + params; }
    }

    /** The request a handler sees. */
    public static class Req {
        public final StubServer server;
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        /** query + form fields + text multipart parts (body wins) */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, Part> parts = new LinkedHashMap<>();
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body = new byte[0];
        public Session session;
        Matcher match;
        Req(StubServer server, String method, String path) { this.server = server; this.method = method; this.path = path; }
        /** regex group of the route pattern */
        public String group(int i) { return match.group(i); }
        public String param(String name) { return params.get(name); }
        /** param that must be present and not empty, else error 1000 */
        public String need(String name) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(1000, "缺少参数" + name);
            return v.trim();
        }
        public String header(String name) { List<String> v = headers.get(name); return v == null || v.isEmpty() ? null : v.get(0); }
        public Part part(String name) { return parts.get(name); }
    }

    private static class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String m, Pattern p, Handler h) { method = m; pattern = p; handler = h; }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<Rec> requests = Collections.synchronizedList(new ArrayList<Rec>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> lastSms = new ConcurrentHashMap<>();
    private final Map<String, String> lastCaptcha = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private HttpsServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 83);
        System.out.println("stub: listening on " + s.base());
        Thread.currentThread().join();
    }

    /** Loads the seed fresh, registers all areas, binds 127.0.0.1:port (0 = free port). */
    public static StubServer start(int port) throws IOException {
        Db.load();
        StubServer s = new StubServer();
        ConfigRoutes.register(s);
        AccountRoutes.register(s);
        UserRoutes.register(s);
        TaskRoutes.register(s); ChatRoutes.register(s);
        HomeRoutes.register(s);
        SearchRoutes.register(s);
        LiveRoutes.register(s);
        GiftRoutes.register(s);
        s.http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        s.http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool(run -> { Thread t = new Thread(run, "stub-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    /**
     * TLS with stub-tls.p12 beside the seed: a throwaway self-signed test key (password "throwaway")
     * for the hosts in stubs/hosts, which the test JVM trusts (javax.net.ssl.trustStore in the pom).
     */
    static SSLContext tls() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub/server/stub-tls.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "throwaway".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "throwaway".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    /** "https://api.liveapp.example:<port>/": this server as the app names it (stubs/hosts) */
    public String base() { return "https://api.liveapp.example:" + port() + "/"; }
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Registers a route; pattern is a regex over the whole path (a trailing slash already removed). */
    public void route(String method, String pattern, Handler h) {
        synchronized (routes) { routes.add(new Route(method.toUpperCase(Locale.ROOT), Pattern.compile(pattern), h)); }
    }
    public void get(String pattern, Handler h) { route("GET", pattern, h); }
    public void post(String pattern, Handler h) { route("POST", pattern, h); }

    public List<Rec> requests() { synchronized (requests) { return new ArrayList<>(requests); } }
    public void clearRequests() { requests.clear(); }
    /** Last SMS code sent to the phone (any purpose), or null. */
    public String lastSms(String phone) { return lastSms.get(phone); }
    /** Last captcha text drawn for the type ("20".."24"), or null. */
    public String lastCaptcha(String type) { return lastCaptcha.get(type); }

    /** Makes, stores (Db.sms) and logs a 6-digit SMS code. */
    public String sendSms(String purpose, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (Db.class) { Db.sms.put(purpose + ":" + phone, code); }
        lastSms.put(phone, code);
        System.out.println("stub: sms " + purpose + " " + phone + " -> " + code);
        return code;
    }

    /** Makes a captcha text for the session and type, stores and logs it. */
    public String newCaptcha(Session s, String type) {
        String abc = "abcdefhjkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        String code = b.toString();
        s.captcha.put(type, code);
        lastCaptcha.put(type, code);
        System.out.println("stub: captcha " + type + " sid=" + s.id + " -> " + code);
        return code;
    }

    // ---- dispatch ----

    /** Parses one request, records it, attaches the session (Set-Cookie only for a new one), dispatches and answers. */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Req r = new Req(this, ex.getRequestMethod().toUpperCase(Locale.ROOT), path);
        r.headers.putAll(ex.getRequestHeaders());
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        r.params.putAll(r.query);
        r.body = ex.getRequestBody().readAllBytes();
        String ct = r.header("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        } else if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(ct, r);
        }
        requests.add(new Rec(r.method, r.path, Collections.unmodifiableMap(new LinkedHashMap<>(r.query)),
                Collections.unmodifiableMap(new LinkedHashMap<>(r.params)), Collections.unmodifiableMap(r.headers)));
        r.session = findSession(r);
        if (r.session == null) {
            r.session = new Session(UUID.randomUUID().toString().replace("-", ""));
            sessions.put(r.session.id, r.session);
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.session.id + "; Path=/");
        }
        dispatch(r).send(ex);
    }

    private Reply dispatch(Req r) {
        List<Route> rs;
        synchronized (routes) { rs = new ArrayList<>(routes); }
        for (Route rt : rs) {
            Matcher m = rt.pattern.matcher(r.path);
            if (!rt.method.equals(r.method) || !m.matches()) continue;
            r.match = m;
            try {
                Object out;
                synchronized (Db.class) { out = rt.handler.handle(r); }
                return out instanceof Reply ? (Reply) out : Reply.ok(out);
            } catch (Fail f) {
                return Reply.err(f.code, f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                JsonObject o = new JsonObject();
                o.addProperty("code", 500);
                o.addProperty("msg", "服务器错误");
                return Reply.json(500, o);
            }
        }
        System.out.println("stub: no route " + r.method + " " + r.path);
        JsonObject o = new JsonObject();
        o.addProperty("code", 404);
        o.addProperty("msg", "接口不存在");
        return Reply.json(404, o);
    }

    private Session findSession(Req r) {
        List<String> cookies = r.headers.get("Cookie");
        if (cookies == null) return null;
        for (String line : cookies)
            for (String c : line.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        return null;
    }

    // ---- parsing ----

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Splits a multipart body: parts with a filename go to req.parts, text parts also to req.params. */
    static void parseMultipart(String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before delimiter
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = find(head, "(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
            String filename = find(head, "(?i)filename=\"([^\"]*)\"");
            String type = find(head, "(?im)^content-type:\\s*(\\S+)");
            if (name != null) {
                r.parts.put(name, new Part(name, filename, type, data));
                if (filename == null) r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
