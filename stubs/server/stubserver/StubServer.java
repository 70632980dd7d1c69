// Stand-in for the company's server, for development and tests only. It serves, on 127.0.0.1,
// the server list (/api3/api_list), the droid API (/work_order_web_api/droid/), the web pages the
// app opens (survey, assets, history, route and warehouse pages, button pages) and the
// suggestions form (/suggestions.php), all from the in-memory state seeded from data.json.
//
//   javac -d target/stubserver stubs/server/stubserver/*.java
//   java -cp target/stubserver stubserver.StubServer 18080      (data: -Dstubserver.data=PATH)
//
// In tests: StubServer s = StubServer.start(0); s.url(); ...; s.stop();
package stubserver;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer extends Droid {
    private static final int MAX_BODY = 32 << 20;
    private static final String DROID = "/work_order_web_api/droid/";
    private HttpServer http;
    private ExecutorService pool;

    private StubServer(String seedJson) { super(seedJson); }

    /** Starts on 127.0.0.1 at the given port (0 = any free port), seeded from the default data.json. */
    public static StubServer start(int port) throws IOException { return start(port, dataFile()); }

    public static StubServer start(int port, Path data) throws IOException {
        StubServer s = new StubServer(Files.readString(data, StandardCharsets.UTF_8));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    /** -Dstubserver.data, else stubs/server/data.json found from the working directory upwards. */
    static Path dataFile() throws IOException {
        String p = System.getProperty("stubserver.data");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path f = d.resolve("stubs/server/data.json");
            if (Files.isRegularFile(f)) return f;
        }
        throw new IOException("stubs/server/data.json not found; set -Dstubserver.data");
    }

    @Override public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
    }

    // ---- test helpers ----

    /** Adds an entry to the server list; url null means this server's own address. */
    public synchronized void addServer(String tag, String label, String url) {
        Map<String, Object> m = map("tag", tag, "label", label);
        if (url != null) m.put("url", url);
        servers.add(m);
    }

    /**
     * The calls made with this daction, in order. A request is handled under this server's lock,
     * so a call is seen only once its handling is done.
     */
    public synchronized List<Call> calls(String action) {
        List<Call> l = new ArrayList<>();
        synchronized (calls) { for (Call c : calls) if (action.equals(c.action)) l.add(c); }
        return l;
    }

    public Call lastCall(String action) {
        List<Call> l = calls(action);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            Object[] reply;
            synchronized (this) { reply = route(r); }
            byte[] body = reply[2] instanceof byte[] b ? b : s(reply[2]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
            // No keep-alive: the JVM pools idle connections by host:port, and a later stand-in
            // that gets the same free port would be sent requests on a stopped one's socket.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = Json.write(map("stream", fail("Server error: " + e))).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static Object[] reply(int code, String type, Object body) { return new Object[]{code, type, body}; }

    private static Object[] json(Object stream) { return reply(200, "application/json; charset=utf-8", Json.write(map("stream", stream))); }

    private Object[] route(Req r) {
        String path = r.path.endsWith("/") || r.path.equals("/") ? r.path : r.path + "/";
        switch (path) {
            case "/api3/api_list/" -> {
                calls.add(new Call(r.path, "api_list", null, r.params));
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> s : servers) l.add(map("url", s.getOrDefault("url", url()), "label", s.get("label"), "tag", s.get("tag")));
                return reply(200, "application/json; charset=utf-8", Json.write(map("apis", l)));
            }
            case "/suggestions.php/" -> {
                calls.add(new Call(r.path, "suggestion", decode(r.p("login")), r.params));
                if (r.p("suggestion").isBlank()) return json(fail("The suggestion is empty"));
                suggestions.add(map("suggestion", r.p("suggestion"), "email", r.p("email"), "login", decode(r.p("login")),
                        "phone", decode(r.p("phone")), "local_ip", r.p("local_ip"), "application_name", r.p("application_name"), "date", now()));
                return json(ok("Thank you for your suggestion"));
            }
            case DROID -> { return droid(r); }
            default -> { return Pages.page(this, path.substring(0, path.length() - 1), r); }
        }
    }

    private Object[] droid(Req r) {
        String action = r.p("daction");
        Map<String, Object> u = authenticate(r.p("imei"), r.p("phone_number"));
        calls.add(new Call(r.path, action, u == null ? null : s(u.get("login")), r.params));
        boolean isUpload = action.equals("uploadfile") || action.equals("upload_file") || action.equals("db_upload");
        if (isUpload && refuseUploads) return reply(503, "application/json; charset=utf-8", Json.write(map("stream", fail("Uploads are refused for now"))));
        if (u == null) return json(fail("Unknown device or wrong login/password"));
        if (isUpload) return json(upload(action, r, u));
        Object out = handle(action, r, u);
        boolean image = action.equals("getphotos") && !r.p("list_only").equals("1");
        if (!image) return json(out);
        if (out == null) return reply(404, "text/plain", "No such photo");
        byte[] framed = (byte[]) out;
        if (!r.p("no_json").equals("1")) return reply(200, "application/octet-stream", framed);
        byte[] img = (byte[]) find(photos, "photo_id", r.p("photo_id")).get("bytes");
        return reply(200, img.length > 1 && (img[0] & 0xff) == 0xff ? "image/jpeg" : "image/png", img);
    }

    // ---- request parsing ----

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = readBody(ex.getRequestBody());
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("multipart/form-data")) multipart(r, body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim());
        else form(r, new String(body, StandardCharsets.UTF_8));
        return r;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) {
            if (out.size() + n > MAX_BODY) throw new IOException("request body too large");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(Req r, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) { r.add(k, v); }
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, mark, 0);
        while (pos >= 0) {
            int start = pos + mark.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, mark, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the next boundary
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (name != null) {
                if (file != null) { r.files.put(name, value); r.fileNames.put(name, file); }
                else r.add(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        for (String part : head.split("[;\r\n]")) {
            part = part.trim();
            if (part.startsWith(key + "=\"")) return part.substring(key.length() + 2, part.length() - 1);
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int k = Math.max(0, from); k <= data.length - pat.length; k++) {
            for (int j = 0; j < pat.length; j++) if (data[k + j] != pat[j]) continue outer;
            return k;
        }
        return -1;
    }
}
