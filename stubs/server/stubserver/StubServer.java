/*
 * Stand-in for the servers the app talks to, none of which can be had here:
 * - the app's own back-end (strings servhost / secservhost): pack updates (update/...), push
 *   subscription (profile/subscribe/...), profile login (profile/login), weather and currency
 *   (geo/weather, geo/currency);
 * - the fixed host api.example: the lead scans of a zone (tracked/ScanUserRef) and their upload
 *   (leadgenapi/upload);
 * - the fixed host news.example: the news RSS feed (location/<loc>/feeds/news/rss).
 * All these names resolve to 127.0.0.1 (stubs/hosts), so requests are told apart by path alone.
 * It answers from its inputs and from the files in its data folder (users.txt, visitors.txt,
 * scans.txt, weather.txt, currency.txt, news.txt; tab-separated, '#' lines are comments).
 *
 * Packs it serves: <packsDir>/<uid>/<content id>.zip, whose timestamp is the text of bin/TIMER in
 * the zip. While a file <packsDir>/<uid>/<content id>.zip.recaching exists the pack counts as
 * being prepared.
 *
 * Run: java stubserver.StubServer <packsDir> [<dataDir> [<port>]]  (defaults stubs/server/data, 80)
 * In-process: StubServer s = StubServer.start(packsDir); ... s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File packsDir;
    private final File dataDir;
    /** session id (cookie SESSION) -> e-mail of the user who logged in */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** android id -> push token, as profile/subscribe recorded it */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** rows of scans.txt, plus the scans uploaded since the start: email, zone, barcode, updated_at, comment */
    private final List<String[]> scans = new ArrayList<String[]>();

    private StubServer(File packsDir, File dataDir, int port) throws IOException {
        this.packsDir = packsDir;
        this.dataDir = dataDir;
        scans.addAll(rows("scans.txt"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:80 with the data in stubs/server/data (relative to the working directory). */
    public static StubServer start(File packsDir) throws IOException {
        return start(packsDir, new File("stubs/server/data"), 80);
    }

    public static StubServer start(File packsDir, File dataDir, int port) throws IOException {
        return new StubServer(packsDir, dataDir, port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The push token profile/subscribe last recorded for this android id, or null. */
    public String tokenOf(String androidId) {
        return tokens.get(androidId);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubserver.StubServer <packsDir> [<dataDir> [<port>]]");
            System.exit(2);
        }
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        start(new File(args[0]), data, port);
        System.out.println("StubServer on 127.0.0.1:" + port + " packs " + args[0] + " data " + data);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> in = new LinkedHashMap<String, List<String>>();
            form(ex.getRequestURI().getRawQuery(), in);
            if ("POST".equals(ex.getRequestMethod())) {
                form(new String(ex.getRequestBody().readAllBytes(), UTF_8), in);
            }
            String path = ex.getRequestURI().getPath();
            String[] p = path.substring(1).split("/");
            if (p[0].equals("update") && p.length == 5 && p[4].equals("check")) {
                long held = packTimestamp(new File(packsDir, p[1] + "/" + p[2] + ".zip"));
                json(ex, "{\"update\":\"" + (held > Long.parseLong(p[3])) + "\"}");
            } else if (p[0].equals("update") && p.length == 3) {
                sendPack(ex, new File(packsDir, p[1] + "/" + p[2] + ".zip"));
            } else if (path.startsWith("/profile/subscribe/") && p.length == 3) {
                String token = one(in, "token");
                if (token != null && token.length() > 0) {
                    tokens.put(p[2], token);
                }
                json(ex, "{\"ok\":" + (token != null && token.length() > 0) + "}");
            } else if (path.equals("/profile/login")) {
                login(ex, one(in, "email"), one(in, "pass"));
            } else if (path.equals("/geo/weather")) {
                String t = null;
                for (String[] r : rows("weather.txt")) {
                    if (r[0].equals(one(in, "co")) && r[1].equals(one(in, "ci"))) t = r[2];
                }
                json(ex, t == null ? "{}" : "{\"temperature\":" + t + "}");
            } else if (path.equals("/geo/currency")) {
                StringBuilder b = new StringBuilder();
                List<String> asked = in.containsKey("cur_conv") ? in.get("cur_conv") : new ArrayList<String>();
                for (String[] r : rows("currency.txt")) {
                    if (r[0].equals(one(in, "co")) && asked.contains(r[1])) {
                        b.append(b.length() == 0 ? "" : ",").append(q(r[1])).append(':').append(r[2]);
                    }
                }
                json(ex, "{" + b + "}");
            } else if (p[0].equals("location") && p.length == 5 && path.endsWith("/feeds/news/rss")) {
                rss(ex, p[1], one(in, "language"));
            } else if (path.equals("/tracked/ScanUserRef")) {
                scanUserRef(ex, user(ex), Long.parseLong(one(in, "from_time")), one(in, "extraId"));
            } else if (path.equals("/leadgenapi/upload")) {
                upload(ex, user(ex), one(in, "vals"));
            } else {
                send(ex, 404, "text/plain", "{\"error\":\"not_found\"}".getBytes(UTF_8));
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", ("{\"error\":" + q(String.valueOf(e)) + "}").getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Timestamp of a held pack (bin/TIMER inside the zip), or -1 when there is none. */
    private static long packTimestamp(File zip) throws IOException {
        if (!zip.isFile()) return -1;
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry("bin/TIMER");
            if (e == null) return -1;
            try (InputStream is = z.getInputStream(e)) {
                return Long.parseLong(new String(is.readAllBytes(), UTF_8).trim());
            }
        }
    }

    private static void sendPack(HttpExchange ex, File zip) throws IOException {
        if (new File(zip.getPath() + ".recaching").exists()) {
            send(ex, 200, "text/plain", "{\"res\":{\"recaching\":true}}".getBytes(UTF_8));
        } else if (!zip.isFile()) {
            send(ex, 404, "text/plain", "{\"error\":\"no_pack\"}".getBytes(UTF_8));
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, zip.length());
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(zip.toPath(), os);
            }
        }
    }

    private void login(HttpExchange ex, String email, String pass) throws IOException {
        for (String[] u : rows("users.txt")) {
            if (u[0].equalsIgnoreCase(String.valueOf(email)) && u[1].equals(pass)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, u[0]);
                ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                json(ex, "{\"status\":0,\"temptoken\":" + q(UUID.randomUUID().toString()) + "}");
                return;
            }
        }
        json(ex, "{\"status\":1}");
    }

    /** E-mail of the user whose session cookie the request carries, or null. */
    private String user(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SESSION") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    /** The user's scans of zone "zone_<id>" updated after fromTime; none without a session. */
    private void scanUserRef(HttpExchange ex, String user, long fromTime, String extraId) throws IOException {
        String zone = extraId.substring(extraId.indexOf('_') + 1);
        StringBuilder b = new StringBuilder();
        synchronized (scans) {
            for (String[] s : scans) {
                if (s[0].equals(user) && s[1].equals(zone) && Long.parseLong(s[3]) > fromTime) {
                    String uu = visitor(s[2]);
                    b.append(b.length() == 0 ? "" : ",").append("{\"obj\":{\"barcode\":").append(q(s[2]))
                            .append(",\"comment\":").append(q(s.length > 4 ? s[4] : ""))
                            .append(",\"scanzone\":{\"_id\":").append(s[1]).append("},\"updated_at\":").append(s[3])
                            .append(",\"uu\":").append(uu == null ? "{}" : uu).append("}}");
                }
            }
        }
        json(ex, "{\"arr\":[" + b + "]}");
    }

    /** Records the uploaded scans the visitor data knows and answers each with the visitor's data. */
    private void upload(HttpExchange ex, String user, String vals) throws IOException {
        if (user == null) {
            json(ex, "{\"error\":\"not_logged_in\"}");
            return;
        }
        StringBuilder b = new StringBuilder();
        for (Object o : (List<?>) parse(vals, new int[] {0})) {
            Map<?, ?> scan = (Map<?, ?>) o;
            String bc = (String) scan.get("barcode");
            String zone = String.valueOf(Long.parseLong((String) scan.get("zone")));
            String time = String.valueOf(Long.parseLong((String) scan.get("time")));
            String data = visitor(bc);
            b.append(b.length() == 0 ? "" : ",");
            if (data == null) {
                b.append("{\"synched\":0,\"barcode\":").append(q(bc)).append('}');
                continue;
            }
            synchronized (scans) {
                scans.removeIf(s -> s[0].equals(user) && s[1].equals(zone) && s[2].equals(bc));
                Object comment = scan.get("comment");
                scans.add(new String[] {user, zone, bc, time, comment instanceof String ? (String) comment : ""});
            }
            b.append("{\"synched\":1,\"zone\":").append(zone).append(",\"time\":").append(time)
                    .append(",\"barcode\":").append(q(bc)).append(",\"user_data\":").append(q(data)).append('}');
        }
        json(ex, "[" + b + "]");
    }

    /** The visitor's registration record (JSON text) for a barcode, or null. */
    private String visitor(String barcode) throws IOException {
        for (String[] r : rows("visitors.txt")) {
            if (r[0].equals(barcode)) return r[1];
        }
        return null;
    }

    private void rss(HttpExchange ex, String loc, String lang) throws IOException {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>")
                .append(x("News " + loc)).append("</title>\n<link>http://news.example/location/").append(x(loc))
                .append("/</link>\n<description>").append(x("News of " + loc)).append("</description>\n<language>")
                .append(x(lang)).append("</language>\n");
        for (String[] r : rows("news.txt")) {
            if (r[0].equals(loc) && r[1].equals(lang)) {
                Date d = in.parse(r[2], new java.text.ParsePosition(0));
                b.append("<item><title>").append(x(r[3])).append("</title><link>").append(x(r[4]))
                        .append("</link><description>").append(x(r[5])).append("</description><pubDate>")
                        .append(rfc822.format(d)).append("</pubDate></item>\n");
            }
        }
        send(ex, 200, "application/rss+xml; charset=UTF-8", b.append("</channel></rss>\n").toString().getBytes(UTF_8));
    }

    /** Tab-separated rows of a data file, skipping blank lines and '#' comments. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) out.add(line.split("\t"));
        }
        return out;
    }

    private static void form(String raw, Map<String, List<String>> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static String one(Map<String, List<String>> in, String name) {
        return in.containsKey(name) ? in.get(name).get(0) : null;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** XML text. */
    private static String x(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads a JSON value: object -> Map, array -> List, string -> String, anything else -> its text. */
    static Object parse(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            p[0]++;
            skip(s, p);
            while (s.charAt(p[0]) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) parse(s, p);
                    skip(s, p);
                    p[0]++; // ':'
                    map.put(key, parse(s, p));
                } else {
                    list.add(parse(s, p));
                }
                skip(s, p);
                if (s.charAt(p[0]) == ',') p[0]++;
                skip(s, p);
            }
            p[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(++p[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++p[0]);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
                        p[0] += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            p[0]++;
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        return s.substring(start, p[0]);
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }
}
