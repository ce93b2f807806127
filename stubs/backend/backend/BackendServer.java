/*
 * A small working stand-in for the app's backend (the server at BuildConfig.BASE_URL, which can't be had).
 * It answers every endpoint of com.zalvavik.zalvavik.api.IApiRequest under http://127.0.0.1:PORT/api/ in
 * the envelope the app parses: 200 with {"result": ...}, or a 4xx status with {"error": {"msg": "..."}}.
 * Users live in memory with a salted PBKDF2 password hash and a token each; the raw Authorization header
 * (as ApiInterceptor sends it) picks the user. Categories, images, tags and companies come from
 * stubs/backend/data.json (-Dbackend.data); each image is a solid-colour PNG drawn when first asked for,
 * served with every uploaded picture under /files/. It logs to stderr and target/backend.log (-Dbackend.log),
 * including the one-time codes that the real server mails.
 * Alone: java -cp gson-2.8.9.jar stubs/backend/backend/BackendServer.java [port]   (or -Dbackend.port; 8080)
 * In-process: BackendServer s = BackendServer.start(0); s.getBaseUrl(); ... s.stop();
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {

    static class User {
        String id, name, email, hash, token, website, companyId, picture, deviceToken, subscriptionId, otp;
        int plan = 1, otpTries;
        long subscriptionTime, otpExpires, resetExpires;
    }

    static class Watermark {
        String id, userId, file, thumb;
    }

    static class Req {
        String method, route, param, host, deviceToken, auth;
        Map<String, String> query = new HashMap<>(), fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        JsonObject json;
        User user;
    }

    /** A refusal the app reads: a 4xx status and the message in {"error": {"msg": ...}}. */
    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static final long OTP_LIFE = 10 * 60_000L, RESET_LIFE = 15 * 60_000L;

    private final Map<String, Function<Req, JsonElement>> open = new HashMap<>(), signedIn = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>(), byToken = new HashMap<>();
    private final List<Watermark> watermarks = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Placeholder files of data.json (colour, width, height), drawn on first request. */
    private final Map<String, Object[]> drawn = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final PrintWriter logFile;
    private HttpServer server;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        BackendServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    /** Loads data.json, draws the placeholders and listens on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        s.log("listening on " + s.getBaseUrl());
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's Retrofit client takes, ending in /api/. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        log("stopped");
        logFile.close();
    }

    private BackendServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        File log = new File(System.getProperty("backend.log", "target/backend.log"));
        if (log.getAbsoluteFile().getParentFile() != null) log.getAbsoluteFile().getParentFile().mkdirs();
        logFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8), true);
        String dataPath = System.getProperty("backend.data", "stubs/backend/data.json");
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            drawn.put(str(c, "id") + ".png", new Object[]{str(c, "color"), 320, 240});
        }
        for (JsonElement e : data.getAsJsonArray("images")) {
            JsonObject i = e.getAsJsonObject();
            drawn.put(str(i, "id") + ".png", new Object[]{str(i, "color"), 300, 400});
            drawn.put(str(i, "id") + "-thumb.png", new Object[]{str(i, "color"), 90, 120});
        }
        open.put("POST user/login", this::login);
        open.put("POST user/register", this::register);
        open.put("POST user/forgotpassword", this::forgotPassword);
        open.put("POST user/verifyOtp", this::verifyOtp);
        open.put("POST user/resetPassword", this::resetPassword);
        open.put("GET company", r -> obj("companyList", data.getAsJsonArray("companies")));
        signedIn.put("GET user", r -> user(r.user, r));
        signedIn.put("PUT user", this::updateUser);
        signedIn.put("POST payment/androidSubscriptionUpdate", this::subscriptionUpdate);
        signedIn.put("POST user/updateDeviceToken", this::updateDeviceToken);
        signedIn.put("GET category/list", r -> obj("categoryList", page(r, categories(r))));
        signedIn.put("GET image/list/*", this::categoryImages);
        signedIn.put("GET user/home", this::home);
        signedIn.put("GET image/tags", this::tags);
        signedIn.put("POST image/search", this::search);
        signedIn.put("POST watermark", this::saveWatermark);
        signedIn.put("GET watermark", this::listWatermarks);
        signedIn.put("DELETE watermark/*", this::deleteWatermark);
    }

    // ---- users ----

    private JsonElement login(Req r) {
        String email = need(r, "email", "Please enter your email").toLowerCase(Locale.ROOT);
        String password = need(r, "password", "Please enter your password");
        User u = byEmail(email);
        if (u == null) throw new Refusal(404, "No account found for this email");
        if (!matches(password, u.hash)) throw new Refusal(400, "Incorrect password");
        log("login " + u.email);
        return user(u, r);
    }

    private JsonElement register(Req r) {
        String name = need(r, "name", "Please enter your name");
        String email = email(r);
        String password = password(r);
        if (byEmail(email) != null) throw new Refusal(409, "This email is already registered");
        String company = field(r, "company_id");
        if (company != null && !company.isEmpty() && find("companies", company) == null)
            throw new Refusal(400, "Unknown company");
        User u = new User();
        u.id = newId();
        u.token = newId() + newId();
        u.name = name;
        u.email = email;
        u.hash = hash(password);
        u.website = field(r, "website");
        u.companyId = company;
        u.picture = store(r, "profile-");
        users.put(u.id, u);
        byToken.put(u.token, u);
        log("registered " + email + " as " + u.id);
        return user(u, r);
    }

    private JsonElement updateUser(Req r) {
        User u = r.user;
        if (r.fields.isEmpty() && r.files.isEmpty()) throw new Refusal(400, "Nothing to update");
        String name = field(r, "name"), plan = field(r, "subscription_plan");
        if (name != null && name.isEmpty()) throw new Refusal(400, "Please enter your name");
        if (plan != null && !plan.equals("1") && !plan.equals("2"))
            throw new Refusal(400, "subscription_plan must be 1 (free) or 2 (pro)");
        String email = field(r, "email") == null ? null : email(r);
        User other = email == null ? null : byEmail(email);
        if (other != null && other != u) throw new Refusal(409, "This email is already registered");
        String hash = field(r, "password") == null ? null : hash(password(r));
        String picture = store(r, "profile-");
        if (name != null) u.name = name;
        if (email != null) u.email = email;
        if (r.fields.containsKey("website")) u.website = field(r, "website");
        if (hash != null) u.hash = hash;
        if (plan != null) u.plan = Integer.parseInt(plan);
        if (picture != null) {
            if (u.picture != null) files.remove(u.picture);
            u.picture = picture;
        }
        log("updated " + u.email + " " + r.fields.keySet() + r.files.keySet());
        return user(u, r);
    }

    private JsonElement subscriptionUpdate(Req r) {
        String id = need(r, "subscription_id", "subscription_id is missing");
        long time;
        try {
            time = Long.parseLong(need(r, "subscription_time", "subscription_time is missing"));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "subscription_time must be a number");
        }
        r.user.subscriptionId = id;
        r.user.subscriptionTime = time;
        r.user.plan = 2;
        log("subscription " + id + " at " + time + " for " + r.user.email + ": plan 2");
        return user(r.user, r);
    }

    private JsonElement updateDeviceToken(Req r) {
        if (r.deviceToken == null || r.deviceToken.isEmpty()) throw new Refusal(400, "deviceToken header is missing");
        r.user.deviceToken = r.deviceToken;
        log("device token of " + r.user.email + ": " + r.deviceToken);
        return obj("message", "Device token updated");
    }

    private JsonElement forgotPassword(Req r) {
        User u = byEmail(need(r, "email", "Please enter your email").toLowerCase(Locale.ROOT));
        if (u == null) throw new Refusal(404, "No account found for this email");
        u.otp = String.format("%04d", random.nextInt(10000));
        u.otpExpires = System.currentTimeMillis() + OTP_LIFE;
        u.otpTries = 0;
        log("one-time code for " + u.email + ": " + u.otp);
        return obj("message", "A 4-digit code has been sent to " + u.email);
    }

    private JsonElement verifyOtp(Req r) {
        User u = byEmail(need(r, "email", "Please enter your email").toLowerCase(Locale.ROOT));
        if (u == null) throw new Refusal(404, "No account found for this email");
        String otp = need(r, "otp", "Please enter the code");
        if (u.otp == null || System.currentTimeMillis() > u.otpExpires
                || !MessageDigest.isEqual(otp.getBytes(StandardCharsets.UTF_8), u.otp.getBytes(StandardCharsets.UTF_8))) {
            if (u.otp != null && ++u.otpTries >= 5) u.otp = null; // five wrong tries void the code
            throw new Refusal(400, "The code is wrong or has expired");
        }
        u.otp = null;
        u.resetExpires = System.currentTimeMillis() + RESET_LIFE;
        JsonObject o = obj("message", "Code verified");
        o.addProperty("id", u.id);
        return o;
    }

    private JsonElement resetPassword(Req r) {
        User u = users.get(need(r, "_id", "_id is missing"));
        if (u == null) throw new Refusal(404, "No account found");
        if (System.currentTimeMillis() > u.resetExpires)
            throw new Refusal(400, "Please verify the code sent to your email first");
        u.hash = hash(password(r));
        u.resetExpires = 0;
        log("password reset for " + u.email);
        JsonObject o = obj("message", "Your password has been reset. Please log in with your new password.");
        o.addProperty("id", u.id);
        return o;
    }

    /** UserModel: id, name, email, token, website, profile_pic, subscription_plan. */
    private JsonObject user(User u, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("token", u.token);
        o.addProperty("website", u.website);
        o.addProperty("profile_pic", u.picture == null ? null : url(r, u.picture));
        o.addProperty("subscription_plan", u.plan);
        return o;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equals(email)) return u;
        return null;
    }

    private User authorise(Req r) {
        if (r.auth == null || r.auth.isEmpty()) throw new Refusal(401, "Please log in to continue");
        User u = byToken.get(r.auth);
        if (u == null) throw new Refusal(401, "Your session has expired. Please log in again.");
        return u;
    }

    // ---- catalogue ----

    private JsonElement home(Req r) {
        List<JsonObject> cats = categories(r);
        JsonObject newest = null;
        for (JsonObject c : cats) if (newest == null || str(c, "created").compareTo(str(newest, "created")) > 0) newest = c;
        JsonObject o = new JsonObject();
        o.add("newRelease", newest == null ? null : strip(newest));
        JsonArray list = new JsonArray();
        for (JsonObject c : cats) list.add(strip(c));
        o.add("list", list);
        return o;
    }

    private JsonElement categoryImages(Req r) {
        if (find("categories", r.param) == null) throw new Refusal(404, "No such category");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("images"))
            if (str(e.getAsJsonObject(), "category").equals(r.param)) found.add(image(e.getAsJsonObject(), r));
        return obj("images", page(r, sorted(r, found)));
    }

    private JsonElement tags(Req r) {
        String key = r.query.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tags"))
            if (e.getAsString().toLowerCase(Locale.ROOT).contains(key)) found.add(obj("tag", e.getAsString()));
        found.sort(Comparator.comparing((JsonObject t) -> !str(t, "tag").toLowerCase(Locale.ROOT).startsWith(key))
                .thenComparing(t -> str(t, "tag")));
        return obj("tags", page(r, found));
    }

    /** Images carrying every tag of SearchImageReq.tagtsList (all images when it is empty). */
    private JsonElement search(Req r) {
        List<String> wanted = new ArrayList<>();
        JsonElement list = r.json == null ? null : r.json.get("tagtsList");
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray()) wanted.add(e.getAsString().toLowerCase(Locale.ROOT));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("images")) {
            List<String> has = new ArrayList<>();
            for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tags")) has.add(t.getAsString().toLowerCase(Locale.ROOT));
            if (has.containsAll(wanted)) found.add(image(e.getAsJsonObject(), r));
        }
        return obj("images", page(r, sorted(r, found)));
    }

    /** Categories as ImageModel: id, name, image, accessTo (plus created, used for sorting only). */
    private List<JsonObject> categories(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("id", str(c, "id"));
            o.addProperty("name", str(c, "name"));
            o.addProperty("image", url(r, str(c, "id") + ".png"));
            o.addProperty("accessTo", c.get("accessTo").getAsInt());
            o.addProperty("created", str(c, "created"));
            out.add(o);
        }
        return out;
    }

    /** ImageModel: id, name, image, image_thumbnail, accessTo. */
    private JsonObject image(JsonObject i, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(i, "id"));
        o.addProperty("name", str(i, "name"));
        o.addProperty("image", url(r, str(i, "id") + ".png"));
        o.addProperty("image_thumbnail", url(r, str(i, "id") + "-thumb.png"));
        o.addProperty("accessTo", i.get("accessTo").getAsInt());
        o.addProperty("created", str(i, "created"));
        return o;
    }

    /** sort 1: oldest first; anything else (the app sends -1): newest first. */
    private List<JsonObject> sorted(Req r, List<JsonObject> list) {
        Comparator<JsonObject> byDate = Comparator.comparing(o -> str(o, "created"));
        list.sort("1".equals(r.query.get("sort")) ? byDate : byDate.reversed());
        return list;
    }

    // ---- watermarks ----

    private JsonElement saveWatermark(Req r) {
        if (!r.files.containsKey("image")) throw new Refusal(400, "Please attach the watermark image");
        Watermark w = new Watermark();
        w.id = newId();
        w.userId = r.user.id;
        w.file = store(r, "watermark-");
        w.thumb = w.file.replaceFirst("\\.[a-z]+$", "-thumb.png");
        files.put(w.thumb, thumbnail(files.get(w.file)));
        watermarks.add(w);
        log("watermark " + w.id + " saved for " + r.user.email);
        JsonObject o = obj("message", "Watermark saved");
        JsonArray list = new JsonArray();
        list.add(watermark(w, r));
        o.add("watermarkList", list);
        return o;
    }

    private JsonElement listWatermarks(Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (int i = watermarks.size() - 1; i >= 0; i--)
            if (watermarks.get(i).userId.equals(r.user.id)) mine.add(watermark(watermarks.get(i), r));
        return obj("watermarkList", page(r, mine));
    }

    private JsonElement deleteWatermark(Req r) {
        for (Watermark w : watermarks)
            if (w.id.equals(r.param) && w.userId.equals(r.user.id)) {
                watermarks.remove(w);
                files.remove(w.file);
                files.remove(w.thumb);
                log("watermark " + w.id + " deleted by " + r.user.email);
                return obj("message", "Watermark deleted");
            }
        throw new Refusal(404, "No such watermark");
    }

    /** SavedWatermarkResult: id, image, imageThumbnail. */
    private JsonObject watermark(Watermark w, Req r) {
        JsonObject o = obj("id", w.id);
        o.addProperty("image", url(r, w.file));
        o.addProperty("imageThumbnail", url(r, w.thumb));
        return o;
    }

    // ---- request plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8", note = "";
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/") && method.equals("GET")) {
                out = files.computeIfAbsent(path.substring(7), n -> drawn.containsKey(n)
                        ? placeholder((String) drawn.get(n)[0], (int) drawn.get(n)[1], (int) drawn.get(n)[2]) : null);
                if (out == null) throw new Refusal(404, "No such file");
                type = mime(out);
            } else if (path.startsWith("/api/")) {
                Req r = parse(ex, body, path.substring(5).replaceAll("/+$", ""));
                Function<Req, JsonElement> f = open.get(r.route);
                JsonElement result;
                synchronized (this) {
                    if (f == null && (f = signedIn.get(r.route)) != null) r.user = authorise(r);
                    if (f == null) throw new Refusal(404, "No such endpoint: " + method + " " + path);
                    result = f.apply(r);
                }
                JsonObject o = new JsonObject();
                o.add("result", result);
                out = o.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Refusal(404, "No such endpoint: " + method + " " + path);
            }
        } catch (Refusal e) {
            status = e.status;
            note = " " + e.getMessage();
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            note = " " + e;
            out = error("Server error: " + e);
        }
        log(method + " " + path + " -> " + status + note);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Req parse(HttpExchange ex, byte[] body, String path) {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "127.0.0.1:" + getPort() : host;
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        r.deviceToken = ex.getRequestHeaders().getFirst("deviceToken");
        int slash = path.indexOf('/', path.startsWith("image/list/") ? 6 : 0);
        boolean withId = path.startsWith("image/list/") || path.startsWith("watermark/");
        r.route = r.method + " " + (withId ? path.substring(0, slash + 1) + "*" : path);
        if (withId) r.param = path.substring(slash + 1);
        urlForm(ex.getRequestURI().getRawQuery(), r.query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            urlForm(new String(body, StandardCharsets.UTF_8), r.fields);
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
        } else if (type.startsWith("application/json") && body.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) throw new Refusal(400, "The request body must be a JSON object");
                r.json = e.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new Refusal(400, "The request body is not valid JSON");
            }
        }
        return r;
    }

    private static void urlForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to fields. */
    private static void multipart(byte[] body, String contentType, Req r) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) throw new Refusal(400, "Multipart body without a boundary");
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos < 0) throw new Refusal(400, "Malformed multipart body");
        pos += delim.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) throw new Refusal(400, "Malformed multipart body");
            String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null) {
                if (filename != null) r.files.put(name, content);
                else r.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + delim.length;
        }
    }

    private static String attribute(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                String p = piece.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replaceAll("^\"|\"$", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- small helpers ----

    private static String field(Req r, String name) {
        String v = r.fields.get(name);
        return v == null ? null : v.trim();
    }

    private static String need(Req r, String name, String msg) {
        String v = field(r, name);
        if (v == null || v.isEmpty()) throw new Refusal(400, msg);
        return v;
    }

    private static String email(Req r) {
        String e = need(r, "email", "Please enter your email").toLowerCase(Locale.ROOT);
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "Please enter a valid email address");
        return e;
    }

    private static String password(Req r) {
        String p = need(r, "password", "Please enter your password");
        if (p.length() < 6) throw new Refusal(400, "The password must be at least 6 characters long");
        return p;
    }

    private static JsonArray page(Req r, List<JsonObject> list) {
        int skip = Math.max(0, number(r, "skip", 0)), limit = number(r, "limit", 10);
        if (limit <= 0) limit = 10;
        JsonArray out = new JsonArray();
        for (int i = skip; i < list.size() && i < skip + limit; i++) out.add(strip(list.get(i)));
        return out;
    }

    private static int number(Req r, String name, int fallback) {
        String v = r.query.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, name + " must be a number");
        }
    }

    /** Drops the sort key that only the server uses. */
    private static JsonObject strip(JsonObject o) {
        JsonObject c = o.deepCopy();
        c.remove("created");
        return c;
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : data.getAsJsonArray(list))
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static byte[] error(String msg) {
        return obj("error", obj("msg", msg)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String url(Req r, String file) {
        return "http://" + r.host + "/files/" + file;
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Keeps the uploaded picture in part "image"; returns its file name, or null when none was sent. */
    private String store(Req r, String prefix) {
        byte[] b = r.files.get("image");
        if (b == null) return null;
        String type = mime(b);
        if (!type.startsWith("image/")) throw new Refusal(400, "The picture must be a PNG, JPEG, GIF or WebP image");
        String name = prefix + newId() + "." + type.substring(6);
        files.put(name, b);
        return name;
    }

    private static String mime(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    private static byte[] placeholder(String colour, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** A PNG at most 200 px on its longer side; the original when it cannot be read. */
    private static byte[] thumbnail(byte[] b) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(b));
            if (src == null) return b;
            double s = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
            BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = t.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            return png(t);
        } catch (IOException | RuntimeException e) {
            return b;
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(salt) + ":" + b64.encodeToString(pbkdf2(password, salt));
    }

    private static boolean matches(String password, String stored) {
        String[] s = stored.split(":");
        Base64.Decoder b64 = Base64.getDecoder();
        return MessageDigest.isEqual(pbkdf2(password, b64.decode(s[0])), b64.decode(s[1]));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String msg) {
        String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + " [backend] " + msg;
        System.err.println(line);
        logFile.println(line);
    }
}
