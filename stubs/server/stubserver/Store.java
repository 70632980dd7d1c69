// Stand-in for the company's server, for development and tests only: the in-memory state,
// seeded from stubs/server/data.json, and the helpers the request handlers share.
// Tests may read every public field; change them only inside synchronized (server) { ... }.
// The public lookups take that lock, so a test never reads a list that a request is changing.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public abstract class Store {
    /** One request as received: its path, daction, all parameters and the user it was made as. */
    public static final class Call {
        public final String path, action, login;
        public final Map<String, List<String>> params;

        Call(String path, String action, String login, Map<String, List<String>> params) {
            this.path = path; this.action = action; this.login = login; this.params = params;
        }

        /** The last value sent under this name, or null. */
        public String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        @Override public String toString() { return action + " " + params; }
    }

    /** A parsed request: query and form (or multipart) parameters, and uploaded files by part name. */
    static final class Req {
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();

        Req(String method, String path) { this.method = method; this.path = path; }

        void add(String name, String value) { params.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }

        /** The last value under this name (a repeated name keeps its last value), or "". */
        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
        }

        boolean has(String name) { return params.containsKey(name); }

        int n(String name) { return i(p(name)); }

        List<String> all(String name) { return params.getOrDefault(name, List.of()); }
    }

    public final Map<String, Object> seed;
    public final Map<String, Object> settings;
    public final List<Map<String, Object>> servers, users, employees, customers, workOrders, activities, timers,
            events, bills, photos, quotes, clients, computers, devices, routes, purchaseOrders;
    /** Files received by uploadfile / upload_file / db_upload: action, params, filename, bytes, md5, login. */
    public final List<Map<String, Object>> uploads = new ArrayList<>();
    /** Locations from clientlocationBulk, each with login added. */
    public final List<Map<String, Object>> locations = new ArrayList<>();
    public final List<Map<String, Object>> suggestions = new ArrayList<>();
    public final List<Map<String, Object>> errorReports = new ArrayList<>();
    /** E-mails sent with send_message. */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    /** Push token per user login (auth_helper set/remove). */
    public final Map<String, String> pushTokens = new LinkedHashMap<>();
    /** Every request, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** While true, uploads are answered with HTTP 503 (and stored nowhere). */
    public volatile boolean refuseUploads;

    private int nextId = 20000;

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Pattern REL = Pattern.compile("today([+-]\\d+)?( \\d\\d:\\d\\d:\\d\\d)?");

    Store(String seedJson) {
        seed = (Map<String, Object>) resolveDates(Json.parse(seedJson));
        settings = obj(seed, "settings");
        servers = list("servers"); users = list("users"); employees = list("employees");
        customers = list("customers"); workOrders = list("work_orders"); activities = list("activities");
        timers = list("timers"); events = list("events"); bills = list("bills"); photos = list("photos");
        quotes = list("quotes"); clients = list("clients"); computers = list("computers");
        devices = list("devices"); routes = list("routes"); purchaseOrders = list("purchase_orders");
        for (Map<String, Object> a : activities) a.putIfAbsent("activity_id", newId());
        for (Map<String, Object> t : timers) t.putIfAbsent("time_sheet_id", newId());
        for (Map<String, Object> p : photos) {
            p.putIfAbsent("photo_id", newId());
            p.put("bytes", png(s(p.remove("color"))));
            p.put("md5", md5((byte[]) p.get("bytes")));
        }
    }

    private List<Map<String, Object>> list(String key) {
        Object v = seed.get(key);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    synchronized int newId() { return nextId++; }

    // ---- small value helpers ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** A copy holding only the given keys that are present, in the given order. */
    static Map<String, Object> pick(Map<String, Object> m, String... keys) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : keys) if (m.containsKey(k)) r.put(k, m.get(k));
        return r;
    }

    static Map<String, Object> obj(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    static int i(Object o) {
        if (o instanceof Number n) return n.intValue();
        try { return o == null ? 0 : Integer.parseInt(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String s(Object o) { return o == null ? "" : o.toString(); }

    static BigDecimal money(Object o) {
        try { return new BigDecimal(s(o).trim()).setScale(2, RoundingMode.HALF_UP); } catch (NumberFormatException e) { return BigDecimal.ZERO.setScale(2); }
    }

    static Map<String, Object> ok(String message) { return map("status", 1, "message", message); }

    static Map<String, Object> fail(String message) { return map("status", 0, "message", message); }

    static Map<String, Object> find(List<Map<String, Object>> l, String key, Object value) {
        for (Map<String, Object> m : l) if (s(m.get(key)).equals(s(value))) return m;
        return null;
    }

    static List<Map<String, Object>> all(List<Map<String, Object>> l, String key, Object value) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> m : l) if (s(m.get(key)).equals(s(value))) r.add(m);
        return r;
    }

    // ---- dates ----

    static String now() { return LocalDateTime.now().format(DT); }

    static LocalDateTime dt(String v) {
        if (v == null || v.isBlank()) return null;
        v = v.trim();
        try {
            if (v.length() == 10) return LocalDate.parse(v, D).atStartOfDay();
            if (v.length() == 16) v = v + ":00";
            return LocalDateTime.parse(v, DT);
        } catch (RuntimeException e) { return null; }
    }

    /** Replaces "today", "today+N", "today-N" (with an optional " HH:mm:ss") by real dates. */
    private static Object resolveDates(Object v) {
        if (v instanceof Map<?, ?> m) for (Map.Entry<String, Object> e : ((Map<String, Object>) m).entrySet()) e.setValue(resolveDates(e.getValue()));
        else if (v instanceof List<?> l) for (int k = 0; k < l.size(); k++) ((List<Object>) l).set(k, resolveDates(l.get(k)));
        else if (v instanceof String str) {
            Matcher mt = REL.matcher(str);
            if (mt.matches()) {
                String day = LocalDate.now().plusDays(mt.group(1) == null ? 0 : Integer.parseInt(mt.group(1).replace("+", ""))).format(D);
                return mt.group(2) == null ? day : day + mt.group(2);
            }
        }
        return v;
    }

    static String hms(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // ---- credentials: the app sends Base64 of the reversed text ----

    static String decode(String v) {
        if (v == null) return null;
        try {
            byte[] b = Base64.getDecoder().decode(v.trim());
            return new StringBuilder(new String(b, StandardCharsets.UTF_8)).reverse().toString();
        } catch (IllegalArgumentException e) { return null; }
    }

    public static String encode(String plain) {
        return Base64.getEncoder().encodeToString(new StringBuilder(plain).reverse().toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Login/password (after the login form) or a registered device imei; null if neither fits. */
    Map<String, Object> authenticate(String imei, String phone) {
        String a = decode(imei), b = decode(phone);
        if (a == null) return null;
        for (Map<String, Object> u : users)
            if (a.equals(s(u.get("login"))) && s(b).equals(s(u.get("password")))) return u;
        for (Map<String, Object> u : users)
            if (!a.isEmpty() && a.equals(s(u.get("imei")))) return u;
        return null;
    }

    // ---- lookups ----

    public synchronized Map<String, Object> user(String login) { return find(users, "login", login); }

    public synchronized Map<String, Object> workOrder(int id) { return find(workOrders, "work_order_id", id); }

    public synchronized Map<String, Object> bill(int id) { return find(bills, "bill_id", id); }

    static Map<String, Object> lpwoMap(Map<String, Object> wo) {
        return (Map<String, Object>) wo.computeIfAbsent("lpwo", k -> new LinkedHashMap<>());
    }

    /** The work order a link_person_wo_id belongs to, or null. */
    Map<String, Object> woByLpwo(int lpwo) {
        if (lpwo <= 0) return null;
        for (Map<String, Object> wo : workOrders) for (Object v : lpwoMap(wo).values()) if (i(v) == lpwo) return wo;
        return null;
    }

    /** This user's link to the work order, or 0 when not assigned. */
    static int lpwoOf(Map<String, Object> wo, Map<String, Object> user) { return i(lpwoMap(wo).get(s(user.get("id")))); }

    String customerName(Object id) {
        Map<String, Object> c = find(customers, "id", id);
        return c == null ? "" : s(c.get("name"));
    }

    // ---- timers ----

    public synchronized Map<String, Object> runningTimer(Map<String, Object> user) {
        for (Map<String, Object> t : timers) if (i(t.get("user_id")) == i(user.get("id")) && s(t.get("stop")).isEmpty()) return t;
        return null;
    }

    static long seconds(Map<String, Object> t) {
        LocalDateTime a = dt(s(t.get("start"))), b = dt(s(t.get("stop")));
        if (a == null) return 0;
        return Math.max(0, Duration.between(a, b == null ? LocalDateTime.now() : b).getSeconds());
    }

    /** Durations are rounded up to whole quarter hours. */
    static long rounded(long sec) { return (sec + 899) / 900 * 900; }

    Map<String, Object> startTimer(Map<String, Object> user, String type, int lpwo, String gps, String description) {
        Map<String, Object> t = map("time_sheet_id", newId(), "user_id", user.get("id"), "lpwo_id", lpwo, "type", type,
                "start", now(), "stop", "", "description", s(description), "gps_start", s(gps));
        timers.add(t);
        return t;
    }

    void stopTimer(Map<String, Object> t, String gps, String description) {
        t.put("stop", now());
        t.put("gps_stop", s(gps));
        if (description != null && !description.isEmpty()) t.put("description", description);
    }

    // ---- bills ----

    static List<Map<String, Object>> entries(Map<String, Object> bill) {
        return (List<Map<String, Object>>) bill.computeIfAbsent("entries", k -> new ArrayList<>());
    }

    static BigDecimal entryTotal(Map<String, Object> e) {
        BigDecimal qty;
        try { qty = new BigDecimal(s(e.get("qty")).trim()); } catch (NumberFormatException x) { qty = BigDecimal.ZERO; }
        return money(e.get("price")).multiply(qty).setScale(2, RoundingMode.HALF_UP);
    }

    /** The bill's amount: the sum of its entry totals. */
    public static BigDecimal amount(Map<String, Object> bill) {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (Map<String, Object> e : entries(bill)) sum = sum.add(entryTotal(e));
        return sum;
    }

    // ---- files ----

    static String md5(byte[] b) {
        try {
            StringBuilder r = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) r.append(String.format("%02x", x));
            return r.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A small solid-colour PNG, colour as "rrggbb". */
    static byte[] png(String rgb) {
        try {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            g.setColor(new Color(rgb.isEmpty() ? 0x888888 : Integer.parseInt(rgb, 16)));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Photo types: the list calls say "routes", the uploads "route". */
    static String photoType(String t) { return "routes".equals(t) ? "route" : s(t); }

    static String html(Object o) {
        return s(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
