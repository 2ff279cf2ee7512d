// Stand-in for the member REST service: serves the /restws paths the app calls from memory, seeded from seed.json.
package memberserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MemberServer {
    static final int OPEN = 0, ANON = 1, MEMBER = 2, VIDEO = 3;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    interface Handler {
        Object handle(Req r) throws IOException;
    }

    /** A reply with its status; the body is JSON, text or PNG bytes. */
    static final class Out {
        final int code;
        final Object body;

        Out(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    static final class Fail extends RuntimeException {
        final Out out;

        Fail(Out out) {
            super(null, null, false, false);
            this.out = out;
        }
    }

    final class Req {
        Matcher path;
        JsonObject acct;
        String user, password, json;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String p(int i) {
            return path.group(i);
        }

        String get(String key) {
            List<String> v = params.get(key);
            return v == null || v.get(0).isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, new ArrayList<>());
        }

        JsonArray strings(String key) {
            JsonArray a = new JsonArray();
            all(key).forEach(a::add);
            return a;
        }

        boolean flag(String key) {
            return "true".equalsIgnoreCase(get(key));
        }

        String need(String key) {
            String v = get(key);
            if (v == null) {
                throw fail(400, "VALIDATION_ERROR", "Missing " + key);
            }
            return v;
        }

        /** The signed-in member, when the path names them. */
        JsonObject own(String memberId) {
            if (!acct.get("id").getAsString().equals(memberId)) {
                throw fail(403, "ACCESS_DENIED", "Not your account");
            }
            return acct;
        }

        ZoneId zone() {
            try {
                return ZoneId.of(get("timeZone"));
            } catch (RuntimeException e) {
                return ZoneId.systemDefault();
            }
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final JsonObject data;
    final Map<String, JsonObject> ids = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final long started = System.currentTimeMillis();
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer http;
    private int seq;

    public MemberServer() {
        data = JsonParser.parseReader(new InputStreamReader(MemberServer.class.getResourceAsStream("seed.json"), UTF_8))
                .getAsJsonObject();
        index(data);
        Account.routes(this);
        Providers.routes(this);
        Visits.routes(this);
        on("GET", "/restws/images/{name}.png", OPEN, r -> new Out(200, image(r.p(1))));
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void on(String method, String path, int auth, Handler h) {
        routes.add(new Object[] {method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), auth, h});
    }

    private void serve(HttpExchange x) throws IOException {
        Out out;
        try {
            synchronized (this) {
                Object res = dispatch(x);
                out = res instanceof Out ? (Out) res : res instanceof Integer ? new Out((Integer) res, null) : new Out(200, res);
            }
        } catch (Fail f) {
            out = f.out;
        } catch (RuntimeException e) {
            out = new Out(500, o("olcError", "ENG_GENERIC_FAILURE", "message", String.valueOf(e)));
        }
        byte[] bytes = out.body instanceof byte[] ? (byte[]) out.body
                : out.body instanceof String ? ((String) out.body).getBytes(UTF_8)
                : out.body == null ? null : gson.toJson((JsonElement) out.body).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", out.body instanceof byte[] ? "image/png"
                : out.body instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        x.sendResponseHeaders(out.code, bytes == null ? -1 : bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            if (bytes != null) {
                os.write(bytes);
            }
        }
    }

    private Object dispatch(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (route[0].equals(x.getRequestMethod()) && m.matches()) {
                Req r = new Req();
                r.path = m;
                read(x, r);
                auth(x, r, (Integer) route[2]);
                return ((Handler) route[3]).handle(r);
            }
        }
        throw fail(404, "NOT_FOUND", "No resource " + x.getRequestMethod() + " " + path);
    }

    private void read(HttpExchange x, Req r) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        form(x.getRequestURI().getRawQuery(), r.params);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, UTF_8), r.params);
        } else if (type.startsWith("multipart/")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(part);
                if (head < 0 || !name.find() || name.start() > head) {
                    continue;
                }
                byte[] value = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(ISO_8859_1);
                if (part.substring(0, head).contains("filename=")) {
                    r.files.put(name.group(1), value);
                } else {
                    r.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(value, UTF_8));
                }
            }
        } else if (type.contains("json")) {
            r.json = new String(body, UTF_8);
        }
        r.params.remove("dummyKey");
    }

    private static void form(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private void auth(HttpExchange x, Req r, int kind) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
            int i = pair.indexOf(':');
            r.user = pair.substring(0, Math.max(i, 0));
            r.password = pair.substring(i + 1);
        }
        boolean ok = kind == OPEN;
        if (kind == ANON) {
            JsonObject anon = data.getAsJsonObject("anonymous");
            ok = s(anon, "user").equals(r.user) && s(anon, "password").equals(r.password);
        } else if (kind == MEMBER && r.user != null) {
            r.acct = list(data, "members").stream().filter(m -> r.user.equals(s(m, "_accountKey"))).findFirst().orElse(null);
            ok = r.acct != null && r.user.equals(tokens.get(r.password));
        } else if (kind == VIDEO && r.user != null) {
            JsonObject login = r.user.startsWith("v") ? ids.get(r.user) : null;
            ok = login != null && r.password.equals(s(login, "password"));
        }
        if (!ok) {
            throw fail(401, "UNAUTHORIZED", "Authentication required");
        }
    }

    // ---- data helpers

    private void index(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::index);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").isJsonPrimitive()) {
                ids.put(o.get("id").getAsString(), o);
            }
            o.entrySet().forEach(en -> index(en.getValue()));
        }
    }

    String newId(String prefix) {
        return prefix + (++seq);
    }

    JsonObject put(JsonObject o) {
        ids.put(s(o, "id"), o);
        return o;
    }

    /** The object with this id whose id starts with prefix, or 404. */
    JsonObject find(String prefix, String id) {
        JsonObject o = id == null ? null : ids.get(id);
        if (o == null || !id.startsWith(prefix)) {
            throw fail(404, "NOT_FOUND", "Unknown id " + id);
        }
        return o;
    }

    JsonObject opt(String prefix, String id) {
        return id == null ? null : find(prefix, id);
    }

    Fail fail(int code, String reason, String message) {
        return new Fail(new Out(code, o("olcError", reason, "message", message)));
    }

    JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : gson.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    JsonObject ident(String id) {
        return id == null ? null : o("encryptedId", id, "persistentId", String.valueOf(id.hashCode() & 0x7fffffff), "marketingId", "mk-" + id);
    }

    /** A copy without the internal keys (those starting with '_'); a string "id" becomes an Identity. */
    JsonElement pub(JsonElement e) {
        if (e == null || !e.isJsonObject() && !e.isJsonArray()) {
            return e;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(i -> a.add(pub(i)));
            return a;
        }
        JsonObject o = new JsonObject();
        e.getAsJsonObject().entrySet().stream().filter(en -> !en.getKey().startsWith("_")).forEach(en ->
                o.add(en.getKey(), en.getKey().equals("id") && en.getValue().isJsonPrimitive() ? ident(en.getValue().getAsString()) : pub(en.getValue())));
        return o;
    }

    JsonObject pubObj(JsonObject o) {
        return o == null ? null : pub(o).getAsJsonObject();
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static double d(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static long l(JsonObject o, String key) {
        return (long) d(o, key);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> items = new ArrayList<>();
        arr(o, key).forEach(e -> items.add(e.getAsJsonObject()));
        return items;
    }

    static boolean contains(String text, String term) {
        return term == null || text != null && text.toLowerCase().contains(term.toLowerCase().trim());
    }

    // ---- time and money

    long now() {
        return System.currentTimeMillis();
    }

    static String iso(long millis, ZoneId zone) {
        return ISO.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    /** The date of an ISO date-time as the app wrote it, in its own offset. */
    static LocalDate day(String iso) {
        return iso == null ? null : LocalDate.parse(iso.substring(0, 10));
    }

    Long instant(String iso) {
        if (iso == null) {
            return null;
        }
        String t = iso.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2").replaceAll("\\.\\d+", "");
        try {
            return OffsetDateTime.parse(t).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw fail(400, "VALIDATION_ERROR", "Bad date " + iso);
        }
    }

    static ZonedDateTime startOfDay(ZoneId zone, long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().atStartOfDay(zone);
    }

    String money(double amount) {
        return String.format("$%.2f", amount);
    }

    // ---- images: a solid square per name, for logos, provider photos and health plan cards

    byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    String imageUrl(String name) {
        return getBaseUrl() + "/restws/images/" + name + ".png";
    }
}
