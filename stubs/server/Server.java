// Stands in for the app's server: answers every index.php/api/ path from memory, seeded from /server/seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welteza.tezhicar.okhttp.HttpRequestManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()} (tests, or {@code main} from the README); the port and path come from
 * HttpRequestManager.BASE_URL. Replies are {status, msg, data}; failures carry a code, "110015"
 * for an unknown sid. The public static methods below the plumbing are test hooks.
 */
public final class Server {
    static final Gson GSON = new Gson();
    static final Random RANDOM = new Random();
    static JsonObject db;
    static String base;
    static final Map<String, String> captchas = new HashMap<>();
    static final Map<String, String[]> smsCodes = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, Route> routes = new HashMap<>();
    private static HttpServer http;
    private static String prefix;
    private static int counter;

    interface Route {
        Object answer(Req r) throws Exception;
    }

    /** A refusal: answered as {status 0, code, msg}. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String msg) {
            this("0", msg);
        }

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        base = HttpRequestManager.BASE_URL;
        URI uri = URI.create(base);
        prefix = uri.getPath();
        try (Reader in = new InputStreamReader(Server.class.getResourceAsStream("/server/seed.json"), StandardCharsets.UTF_8)) {
            db = GSON.fromJson(in, JsonObject.class);
        }
        captchas.clear();
        smsCodes.clear();
        files.clear();
        // The seed's pictures and the new version's package, plain placeholders under /server/files/.
        Matcher m = Pattern.compile("[\\w.-]+\\.(png|jpg|apk)").matcher(db.toString());
        while (m.find()) {
            try (InputStream in = Server.class.getResourceAsStream("/server/files/" + m.group())) {
                if (in != null) {
                    files.put(m.group(), readAll(in));
                }
            }
        }
        routes.clear();
        Accounts.routes();
        Trips.routes();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext(prefix, Server::serve);
        http.start();
        log("listening on " + base);
    }

    /** TLS with server.p12, a self-signed key for 127.0.0.1 that the tests also trust. */
    private static SSLContext tls() throws IOException {
        try (InputStream in = Server.class.getResourceAsStream("/server/server.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops outside the lock, as serve() may be waiting for it on the thread that stop(0) joins. */
    public static void stop() {
        HttpServer running;
        synchronized (Server.class) {
            running = http;
            http = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    static void route(String path, Route route) {
        routes.put(path, route);
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        Object answer;
        int code = 200;
        try {
            Req r = new Req(ex);
            synchronized (Server.class) {
                Route route = routes.get(path);
                answer = path.startsWith("common/file/") ? files.get(path.substring(12)) : route == null ? null : route.answer(r);
            }
        } catch (Fail f) {
            answer = obj("status", 0, "code", f.code, "msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = obj("status", 0, "code", "500", "msg", "服务器错误");
            code = 500;
        }
        String type = "application/json; charset=utf-8";
        byte[] out;
        if (answer == null) {
            code = 404;
            out = "not found".getBytes(StandardCharsets.UTF_8);
        } else if (answer instanceof byte[]) {
            out = (byte[]) answer;
            type = path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : path.endsWith(".apk") ? "application/octet-stream" : "image/png";
        } else {
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            if (answer instanceof String) {
                type = "text/plain; charset=utf-8";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One request: query, form or multipart fields, uploaded files and the raw body. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> uploads = new LinkedHashMap<>();
        final String auth;
        final String raw;

        Req(HttpExchange ex) throws IOException {
            auth = ex.getRequestHeaders().getFirst("Authorization");
            form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            raw = new String(body, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (type != null && type.contains("urlencoded")) {
                form(raw);
            }
        }

        private void form(String s) throws IOException {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    return;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name");
                String filename = attr(head, "filename");
                if (filename != null) {
                    uploads.put(filename, content);
                } else if (name != null) {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        String need(String key, String msg) {
            String v = get(key);
            if (v.isEmpty()) {
                throw new Fail(msg);
            }
            return v;
        }

        /** The user whose sid came with the request. */
        JsonObject user() {
            JsonObject u = find(arr(db, "users"), "sid", get("sid"));
            if (u == null || get("sid").isEmpty()) {
                throw new Fail("110015", "登录已失效，请重新登录");
            }
            return u;
        }

        /** Stores the first uploaded file and answers its URL. */
        String store() {
            if (uploads.isEmpty()) {
                throw new Fail("请选择图片");
            }
            return store(uploads.keySet().iterator().next());
        }

        String store(String filename) {
            int dot = filename.lastIndexOf('.');
            String name = nextId("u") + (dot >= 0 ? filename.substring(dot).toLowerCase(Locale.US) : ".jpg");
            files.put(name, uploads.get(filename));
            return url(name);
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // JSON and value helpers

    static JsonObject ok(String msg, Object data) {
        JsonObject o = obj("status", 1, "msg", msg);
        o.add("data", data == null ? new JsonObject() : data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    /** Builds an object from key/value pairs; JSON values are added as they are, numbers as numbers, the rest as text. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else {
                o.addProperty((String) kv[i], v == null ? "" : v.toString());
            }
        }
        return o;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double n(String v) {
        try {
            return Double.parseDouble(v.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double n(JsonObject o, String key) {
        return n(s(o, key));
    }

    static long l(JsonObject o, String key) {
        return (long) n(o, key);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            if (s(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject config() {
        return db.getAsJsonObject("config");
    }

    static JsonObject userByPhone(String phone) {
        return find(arr(db, "users"), "phone", phone);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String time(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }

    static String nextId(String prefix) {
        return prefix + (++counter);
    }

    static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** A stored file's URL; seed names become files under common/file/. */
    static String url(String name) {
        return name.isEmpty() || name.startsWith("http") ? name : base + "common/file/" + name;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A map point (GCJ-02) as a car's GPS reports it (WGS-84): the map's offset inverted by iteration. */
    static double[] wgs84(double lat, double lng) {
        double[] w = {lat, lng};
        for (int i = 0; i < 4; i++) {
            double[] g = gcj02(w[0], w[1]);
            w[0] += lat - g[0];
            w[1] += lng - g[1];
        }
        return w;
    }

    /** The map's offset of a GPS point inside China. */
    private static double[] gcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double x = lng - 105, y = lat - 35, pi = Math.PI, a = 6378245.0, ee = 0.00669342162296594323;
        double wave = (20 * Math.sin(6 * x * pi) + 20 * Math.sin(2 * x * pi)) * 2 / 3;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
                + (20 * Math.sin(y * pi) + 40 * Math.sin(y / 3 * pi) + 160 * Math.sin(y / 12 * pi) + 320 * Math.sin(y * pi / 30)) * 2 / 3;
        double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
                + (20 * Math.sin(x * pi) + 40 * Math.sin(x / 3 * pi) + 150 * Math.sin(x / 12 * pi) + 300 * Math.sin(x / 30 * pi)) * 2 / 3;
        double rad = Math.toRadians(lat), magic = 1 - ee * Math.sin(rad) * Math.sin(rad);
        return new double[]{lat + dLat * 180 / (a * (1 - ee) / (magic * Math.sqrt(magic)) * pi),
                lng + dLng * 180 / (a / Math.sqrt(magic) * Math.cos(rad) * pi)};
    }

    static double meters(JsonArray route) {
        double m = 0;
        for (int i = 1; i < route.size(); i++) {
            JsonObject a = route.get(i - 1).getAsJsonObject(), b = route.get(i).getAsJsonObject();
            m += distance(n(a, "lat"), n(a, "lng"), n(b, "lat"), n(b, "lng"));
        }
        return m;
    }

    /** The payment signature: MD5 of the sorted fields and the shared key, upper case. */
    static String sign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getKey().equals("sign_type") && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(s(db.getAsJsonObject("pay"), "key"));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    // Test hooks

    /** The SMS code last sent to a phone (the SMS gateway stand-in also logs it), or null. */
    public static synchronized String lastSms(String phone) {
        String[] sms = smsCodes.get(phone);
        return sms == null ? null : sms[0];
    }

    /** The code drawn in the last captcha image for a phone, or null. */
    public static synchronized String captcha(String phone) {
        return captchas.get(phone);
    }

    /** The live record of a user (seed user 13800138000 has sid "seed-sid-13800138000"), or null. */
    public static synchronized JsonObject user(String phone) {
        return userByPhone(phone);
    }

    /** The whole live state (config, version, cars, users, trades...). */
    public static synchronized JsonObject state() {
        return db;
    }

    /** Lets time pass for a user's current order by moving its times back. */
    public static synchronized void elapse(String phone, long seconds) {
        JsonObject o = userByPhone(phone).getAsJsonObject("order");
        for (String key : new String[]{"reserved", "started", "ended", "planStart", "planEnd"}) {
            if (o.has(key)) {
                o.addProperty(key, l(o, key) - seconds);
            }
        }
        for (JsonElement p : arr(o, "route")) {
            p.getAsJsonObject().addProperty("t", l(p.getAsJsonObject(), "t") - seconds);
        }
    }

    /** Puts a file (e.g. the new version's package) into the file store. */
    public static synchronized void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    /** The number of the last WeChat/Alipay trade created, or null. */
    public static synchronized String lastTrade() {
        JsonArray trades = arr(db, "trades");
        return trades.size() == 0 ? null : s(trades.get(trades.size() - 1).getAsJsonObject(), "no");
    }

    /** Plays the payment provider: posts its signed "paid" notice for a trade to the notify path; answers the server's reply. */
    public static String notifyPaid(String tradeNo) throws IOException {
        Map<String, String> m = new TreeMap<>();
        boolean wechat;
        synchronized (Server.class) {
            JsonObject t = find(arr(db, "trades"), "no", tradeNo);
            JsonObject pay = db.getAsJsonObject("pay");
            wechat = s(t, "channel").equals("WeChat");
            m.put("out_trade_no", tradeNo);
            if (wechat) {
                m.put("appid", s(pay, "appid"));
                m.put("mch_id", s(pay, "partnerid"));
                m.put("return_code", "SUCCESS");
                m.put("result_code", "SUCCESS");
                m.put("total_fee", String.valueOf(Math.round(n(t, "amount") * 100)));
                m.put("transaction_id", "42" + digits(26));
            } else {
                m.put("app_id", s(pay, "alipayAppId"));
                m.put("trade_status", "TRADE_SUCCESS");
                m.put("total_amount", s(t, "amount"));
                m.put("trade_no", "2025" + digits(24));
                m.put("sign_type", "MD5");
            }
            m.put("sign", sign(m));
        }
        StringBuilder body = new StringBuilder(wechat ? "<xml>" : "");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (wechat) {
                body.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
            } else {
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + (wechat ? "pay/wxnotify" : "pay/alinotify")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", wechat ? "text/xml; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write((wechat ? body.append("</xml>") : body).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }
}
