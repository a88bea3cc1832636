// Stands in for the app's own servers: the REST API, the sign-in tokens, NetworkApi's paths, the static JSON files and the upload storage.
package com.jalnotix.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class BackendServer {
    static final ObjectMapper JSON = new ObjectMapper();
    static final long TOKEN_SECONDS = 30L * 24 * 3600, DAY = 24 * 3600 * 1000L;

    interface Handler { Object handle(Req r) throws Exception; }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    static class Req {
        HttpExchange ex; String[] pathGroups; StoredUser me; String base; int status = 200;
        final Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();
        String queryOr(String k, String d) { String v = query.get(k); return v == null || v.isEmpty() ? d : v; }
        long id(int i) { return Long.parseLong(pathGroups[i]); }
        String param(String k) { Object v = body.containsKey(k) ? body.get(k) : query.get(k); return v == null ? null : v.toString(); }
    }

    static class StoredUser { long id, created = now(), followTime; String name, email, phone, password, avatar, signature, deviceToken, resetCode; Object settings;
        final Set<Long> follows = new LinkedHashSet<>(); final Map<String, String> accounts = new LinkedHashMap<>(); }
    static class StoredMedia { long id, owner, time = now(); Map<String, Object> data; int views;
        final List<Long> scopes = new ArrayList<>(); final Set<Long> likes = new LinkedHashSet<>(), rescopers = new LinkedHashSet<>(); }
    static class StoredScope { long id, owner, time = now(), updated = time; Map<String, Object> data; Object template; int views;
        final Map<Long, String> members = new LinkedHashMap<>(); final Set<Long> favs = new LinkedHashSet<>(), hearts = new LinkedHashSet<>(), hidden = new HashSet<>();
        final List<Long> media = new ArrayList<>(); }
    static class StoredComment { long id, target, user, time = now(); boolean onScope; Long replyTo; String text; }
    static class StoredNotification { long id, to, from, time = now(); Long target, commentId; String type, targetType, targetName, icon, data, role; boolean read; }
    static class StoredGroup { String id, name, mark, profile; long created = now(), updated = created;
        final Set<Long> followers = new LinkedHashSet<>(); final Map<Long, Long> scopes = new LinkedHashMap<>(); }

    final AtomicLong ids = new AtomicLong(1000);
    final Map<Long, StoredUser> users = new LinkedHashMap<>();
    final Map<Long, StoredMedia> media = new LinkedHashMap<>();
    final Map<Long, StoredScope> scopes = new LinkedHashMap<>();
    final Map<Long, StoredComment> comments = new LinkedHashMap<>();
    final Map<Long, StoredNotification> notes = new LinkedHashMap<>();
    final Map<String, StoredGroup> groups = new LinkedHashMap<>();
    final Map<String, long[]> access = new HashMap<>();
    final Map<String, Object[]> refresh = new HashMap<>();
    final Map<String, String> weChat = new HashMap<>(); // WeChat's access tokens -> openid
    final Map<String, String> smsCodes = new HashMap<>(); // "(country)number" -> the last code the SMS service texted
    final Map<String, Long> upTokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Long, List<long[]>> signs = new HashMap<>();
    final Map<String, Map<String, String>> activities = new LinkedHashMap<>();
    final Map<String, Map<String, Integer>> searches = new HashMap<>();
    final Map<String, Long> topics = new LinkedHashMap<>();
    final Map<Long, Set<Long>> newsRead = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>(), feedback = new ArrayList<>(), news, templates, features;
    final List<Object[]> routes = new ArrayList<>();
    final File dir;
    final HttpServer http;

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one); run from the project folder, it serves stubs/server/files. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, new File("stubs/server/files"));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    @SuppressWarnings("unchecked")
    BackendServer(int port, File dir) throws IOException {
        this.dir = dir;
        news = seed("news");
        news.forEach(n -> n.putIfAbsent("publishTime", now()));
        templates = seed("templates");
        features = seed("features");
        for (Map<String, Object> g : seed("groups")) {
            StoredGroup x = new StoredGroup(); x.id = str(g.get("id")); x.name = str(g.get("name")); x.mark = str(g.get("mark")); x.profile = str(g.get("profile"));
            groups.put(x.id, x);
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> { try { handle(ex); } finally { ex.close(); } });
        http.start();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> seed(String name) throws IOException {
        File f = new File(dir, "seed/" + name + ".json");
        return f.exists() ? JSON.readValue(f, List.class) : new ArrayList<>();
    }

    // ---- plumbing

    void on(String method, String path, boolean auth, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), auth, h});
    }

    @SuppressWarnings("unchecked")
    void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/"), method = ex.getRequestMethod();
        parse(ex.getRequestURI().getRawQuery(), r.query);
        byte[] in = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        boolean plain = path.startsWith("/v1/") || path.startsWith("/activity/") || path.equals("/feedback/add") || path.equals("/dynamic_data");
        Object out = null;
        try {
            if (in.length > 0 && type.contains("json")) {
                Object o = JSON.readValue(in, Object.class);
                if (o instanceof Map) r.body = (Map<String, Object>) o;
            } else if (in.length > 0 && type.contains("form") && !path.startsWith("/upload/")) parse(new String(in, StandardCharsets.UTF_8), r.query);
            boolean found = false;
            for (Object[] rt : routes) {
                Matcher mt = ((Pattern) rt[1]).matcher(path);
                if (!rt[0].equals(method) || !mt.matches()) continue;
                r.pathGroups = new String[mt.groupCount() + 1];
                for (int i = 0; i <= mt.groupCount(); i++) r.pathGroups[i] = URLDecoder.decode(mt.group(i), "UTF-8");
                if ((Boolean) rt[2]) r.me = auth(ex);
                out = ((Handler) rt[3]).handle(r);
                found = true;
                break;
            }
            if (!found && method.equals("POST") && path.startsWith("/upload/")) out = upload(r, URLDecoder.decode(path.substring(8), "UTF-8"), in);
            else if (!found && method.equals("POST") && path.equals("/v1/similar/search")) out = similar(r, in);
            else if (!found && (method.equals("GET") || method.equals("HEAD"))) out = fetch(path.substring(1));
            else if (!found) throw new Fail(404, "NOT_FOUND");
        } catch (Fail f) {
            r.status = f.status;
            out = plain ? f.getMessage().getBytes(StandardCharsets.UTF_8) : mapOf("result", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 400;
            out = plain ? String.valueOf(e).getBytes(StandardCharsets.UTF_8) : mapOf("result", "BAD_REQUEST");
        }
        byte[] body = out instanceof byte[] ? (byte[]) out : out == null ? new byte[0] : JSON.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? (r.status >= 400 ? "text/plain;charset=UTF-8" : mime(path)) : "application/json;charset=UTF-8");
        if (method.equals("HEAD")) body = new byte[0];
        ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null) return;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
    }

    /** Names, nicknames and tags come URL-encoded twice: this is the second decoding. */
    static String twice(String s) throws IOException { return s == null ? null : URLDecoder.decode(s, "UTF-8"); }

    static String mime(String path) {
        return path.endsWith(".json") ? "application/json" : path.endsWith(".html") ? "text/html;charset=UTF-8" : path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
                : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    StoredUser auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        long[] t = h == null || !h.startsWith("Bearer ") ? null : access.get(h.substring(7).trim());
        if (t == null || t[1] < now()) throw new Fail(401, "INVALID_TOKEN");
        return users.get(t[0]);
    }

    byte[] fetch(String key) throws IOException {
        if (files.containsKey(key)) return files.get(key);
        File f = new File(dir, key);
        if (key.contains("..") || key.startsWith("seed/") || !f.isFile()) throw new Fail(404, "NOT_FOUND");
        return Files.readAllBytes(f.toPath());
    }

    Object upload(Req r, String key, byte[] bytes) throws Exception {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        // Any token that qiniutoken handed out passes, with no deadline or key scope, where
        // Qiniu's upload tokens are signed policies with a deadline and a bucket scope.
        if (h == null || !upTokens.containsKey(h.replace("UpToken ", "").trim())) throw new Fail(401, "BAD_UPLOAD_TOKEN");
        // The raw body is stored under the key from the path, because handle skips form parsing
        // for /upload/, so a multipart body would be kept with its boundaries; Qiniu's form upload
        // reads the file part.
        files.put(key, bytes);
        // The hash is the hex of Arrays.hashCode, not Qiniu's content etag, so it cannot be
        // compared with hashes that Qiniu gives.
        return mapOf("key", key, "hash", Integer.toHexString(Arrays.hashCode(bytes)));
    }

    /** NetworkRequest's similar search: the products (public photos with a shop link) whose stored pictures look most like the posted JPEG, best first. */
    List<Map<String, Object>> similar(Req r, byte[] jpeg) throws IOException {
        int[] want = look(jpeg);
        if (want == null) throw new Fail(400, "NOT_AN_IMAGE");
        Map<StoredMedia, Integer> far = new HashMap<>();
        for (StoredMedia x : media.values()) {
            String f = Stream.of(x.data.get("retina"), x.data.get("thumbnail")).map(md -> md instanceof Map ? str(((Map<?, ?>) md).get("fileName")) : null)
                    .filter(n -> n != null && n.startsWith("public/") && files.containsKey(n.substring(7))).findFirst().orElse(null);
            int[] got = f != null && x.data.get("sourceMediaLink") != null && x.scopes.stream().map(scopes::get).anyMatch(sc -> sc != null && "PUBLIC".equals(sc.data.get("shareType")))
                    ? look(files.get(f.substring(7))) : null;
            if (got != null) far.put(x, IntStream.range(0, 48).map(i -> Math.abs(want[i] - got[i])).sum());
        }
        return far.keySet().stream().sorted(Comparator.comparingInt(far::get)).limit(20).map(x -> mapOf("id", x.id, "mediaId", x.id,
                "caption", x.data.get("caption"), "source", x.data.get("sourceMediaLink"), "url", x.data.get("url"), "price", "")).collect(Collectors.toList());
    }

    /** A picture's 4x4 mean colours, or null when the bytes are no picture. */
    static int[] look(byte[] bytes) throws IOException {
        BufferedImage im = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (im == null) return null;
        BufferedImage small = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(im, 0, 0, 4, 4, null);
        int[] v = new int[48];
        for (int i = 0; i < 16; i++) for (int c = 0; c < 3; c++) v[i * 3 + c] = small.getRGB(i % 4, i / 4) >> (16 - 8 * c) & 255;
        return v;
    }

    static long now() { return System.currentTimeMillis(); }
    static String str(Object o) { return o == null ? null : o.toString(); }
    static long num(Object o) { return o == null ? 0 : o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString()); }
    static boolean has(String text, String part) { return text != null && part != null && text.toLowerCase().contains(part.toLowerCase()); }

    static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> ok() { return mapOf("result", "OK"); }
    static Map<String, Object> list(Object data) { return mapOf("data", data); }

    static <T> List<T> page(Req r, Stream<T> all) {
        int p = Integer.parseInt(r.queryOr("page", "0")), s = Integer.parseInt(r.queryOr("size", r.queryOr("pageSize", "20")));
        return all.skip((long) p * s).limit(s).collect(Collectors.toList());
    }

    static <T> T found(T t) { if (t == null) throw new Fail(404, "NOT_FOUND"); return t; }
    static void allow(boolean b) { if (!b) throw new Fail(403, "FORBIDDEN"); }

    long id() { return ids.incrementAndGet(); }

    String full(Req r, Object file) {
        String f = str(file);
        return f != null && f.startsWith("public/") ? r.base + "/" + f.substring(7) : f;
    }

    void searched(String type, String text) {
        if (text != null && !text.trim().isEmpty()) searches.computeIfAbsent(type, k -> new HashMap<>()).merge(text.trim(), 1, Integer::sum);
    }

    List<String> top(String type) {
        return searches.getOrDefault(type, Collections.emptyMap()).entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .limit(10).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    Map<String, Object> topSearches() {
        return mapOf("USER", top("USER"), "PEOPLE", top("USER"), "GROUP", top("GROUP"), "TOPIC", top("TOPIC"), "SCOPE", top("SCOPE"), "IMAGE", top("IMAGE"));
    }

    // ---- tokens and accounts

    Map<String, Object> grant(StoredUser u) {
        String a = UUID.randomUUID().toString(), f = UUID.randomUUID().toString();
        access.put(a, new long[]{u.id, now() + TOKEN_SECONDS * 1000});
        refresh.put(f, new Object[]{u.id, a});
        return mapOf("result", "OK", "id", u.id, "token", mapOf("access_token", a, "token_type", "bearer", "scope", "read write", "refresh_token", f,
                "expires_in", TOKEN_SECONDS), "username", u.email != null ? u.email : u.phone);
    }

    StoredUser byName(String username) {
        return users.values().stream().filter(u -> username != null && (username.equalsIgnoreCase(u.email) || username.equals(u.phone)
                || u.phone != null && u.phone.endsWith(")" + username))).findFirst().orElse(null);
    }

    StoredUser newUser(String name, String email, String phone, String password) {
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "NAME_REQUIRED");
        StoredUser u = new StoredUser();
        u.id = id(); u.name = name.trim(); u.email = email; u.phone = phone; u.password = password;
        users.put(u.id, u);
        return u;
    }

    Object signup(Req r, boolean phone) {
        String account = r.param(phone ? "phone" : "email");
        if (account == null || r.param("password") == null) throw new Fail(400, "BAD_REQUEST");
        if (byName(account) != null) throw new Fail(409, phone ? "PHONE_USED" : "EMAIL_USED");
        if (phone) smsChecked(r);
        return grant(phone ? newUser(r.param("name"), null, account, r.param("password")) : newUser(r.param("name"), account, null, r.param("password")));
    }

    Object tokenSignup(Req r) {
        String key = r.param("provider") + ":" + found(r.param("providerId"));
        StoredUser u = users.values().stream().filter(x -> key.equals(x.accounts.get(r.param("provider")))).findFirst().orElse(null);
        if (u == null) {
            String email = r.param("email") != null && byName(r.param("email")) == null ? r.param("email") : null;
            u = newUser(r.param("name") != null ? r.param("name") : r.param("provider") + " user", email, null, null);
            u.accounts.put(r.param("provider"), key);
        }
        return grant(u);
    }

    void smsChecked(Req r) {
        if (r.param("code") == null || !r.param("code").equals(smsCodes.get(r.param("phone")))) throw new Fail(400, "WRONG_CODE");
        smsCodes.remove(r.param("phone"));
    }

    Object refreshed(Req r) {
        Object[] old = refresh.remove(r.param("refresh_token"));
        if (old == null) throw new Fail(401, "INVALID_TOKEN");
        access.remove((String) old[1]);
        return grant(users.get((Long) old[0]));
    }

    // ---- views

    Map<String, Object> item(StoredUser u, StoredUser v) {
        return mapOf("id", u.id, "name", u.name, "avatar", u.avatar, "signature", u.signature, "followed", v != null && v.follows.contains(u.id));
    }

    Map<String, Object> follow(StoredUser u, StoredUser v) {
        Map<String, Object> o = item(u, v);
        o.put("following", v != null && v.follows.contains(u.id));
        return o;
    }

    Stream<StoredUser> followers(StoredUser u) { return users.values().stream().filter(x -> x.follows.contains(u.id)); }

    long todayScore(StoredUser u) {
        return signs.getOrDefault(u.id, Collections.emptyList()).stream().filter(s -> s[0] == day(now())).mapToLong(s -> s[1]).sum();
    }

    long totalScore(StoredUser u) { return signs.getOrDefault(u.id, Collections.emptyList()).stream().mapToLong(s -> s[1]).sum(); }

    static long day(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c.getTimeInMillis(); }

    Map<String, Object> user(StoredUser u, StoredUser v) {
        Map<String, Object> o = item(u, v);
        Predicate<StoredScope> mixed = s -> "MIXED".equals(s.data.get("contentType"));
        List<StoredScope> favs = scopes.values().stream().filter(s -> s.favs.contains(u.id)).collect(Collectors.toList());
        List<StoredScope> own = scopes.values().stream().filter(s -> s.owner == u.id).collect(Collectors.toList());
        o.put("stats", mapOf("numOfBookmarks", favs.size(), "numOfFollowers", followers(u).count(), "numOfFollowings", u.follows.size(),
                "numOfPubEvents", 0, "numOfTotalEvents", 0, "numOfMedia", media.values().stream().filter(x -> x.owner == u.id).count(),
                "numOfMixedBookmarks", favs.stream().filter(mixed).count(), "numOfScopeBookmarks", favs.stream().filter(mixed.negate()).count(),
                "numOfScopes", own.stream().filter(mixed.negate()).count(), "numOfMixed", own.stream().filter(mixed).count()));
        if (u == v) {
            o.put("username", u.email != null ? u.email : u.phone);
            o.put("email", u.email);
            o.put("phone", u.phone == null ? null : mapOf("country", u.phone.replaceAll("\\((\\d*)\\).*", "$1"), "phoneNumber", u.phone.replaceAll("\\(\\d*\\)", "")));
            o.put("settings", u.settings);
            o.put("todaySignScore", todayScore(u));
        }
        return o;
    }

    Map<String, Object> owner(long id) { StoredUser u = users.get(id); return mapOf("id", String.valueOf(u.id), "name", u.name, "avatar", u.avatar); }

    List<StoredComment> commentsOf(long target, boolean onScope) {
        List<StoredComment> l = comments.values().stream().filter(c -> c.target == target && c.onScope == onScope).collect(Collectors.toList());
        Collections.reverse(l);
        return l;
    }

    Map<String, Object> comment(StoredComment c) {
        StoredComment to = c.replyTo == null ? null : comments.get(c.replyTo);
        Map<String, Object> o = mapOf("id", c.id, "text", c.text, "commentTime", c.time, "user", item(users.get(c.user), null));
        if (to != null) { o.put("replyToUser", item(users.get(to.user), null)); o.put("replyToCommentId", to.id); }
        return o;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> thumb(StoredMedia x) {
        Object t = x.data.get("thumbnail") != null ? x.data.get("thumbnail") : x.data.get("retina");
        return t instanceof Map ? (Map<String, Object>) t : mapOf();
    }

    Map<String, Object> img(StoredMedia x, StoredUser v) {
        Map<String, Object> o = new LinkedHashMap<>(x.data);
        List<StoredComment> cs = commentsOf(x.id, false);
        o.put("id", x.id);
        o.put("owner", item(users.get(x.owner), v));
        o.put("uploadTime", x.time);
        o.put("scopes", x.scopes.stream().map(scopes::get).filter(Objects::nonNull).map(this::base).collect(Collectors.toList()));
        o.put("stats", mapOf("likeCount", x.likes.size(), "liked", v != null && x.likes.contains(v.id), "commentCount", cs.size(),
                "rescopeCount", x.rescopers.size(), "viewCount", x.views, "recentComments", cs.stream().limit(3).map(this::comment).collect(Collectors.toList())));
        return o;
    }

    String cover(StoredScope s) {
        String c = str(s.data.get("coverImage"));
        return c != null || s.media.isEmpty() ? c : str(thumb(media.get(s.media.get(s.media.size() - 1))).get("url"));
    }

    Map<String, Object> base(StoredScope s) {
        return mapOf("id", s.id, "caption", s.data.get("caption"), "coverImage", cover(s), "shareType", s.data.get("shareType"), "sourceType", s.data.get("sourceType"),
                "contentType", s.data.get("contentType"));
    }

    Map<String, Object> stats(StoredScope s, StoredUser v) {
        return mapOf("scopeId", s.id, "likeCount", s.favs.size(), "liked", v != null && s.favs.contains(v.id), "commentCount", commentsOf(s.id, true).size(),
                "shareCount", 0, "viewCount", s.views, "mediaCount", shown(s).count(), "heartCount", s.hearts.size(), "hearted", v != null && s.hearts.contains(v.id));
    }

    List<Map<String, Object>> attach(StoredScope s) {
        return shown(s).limit(3).map(x -> mapOf("tImgUrl", thumb(x).get("url"), "tWidth", num(thumb(x).get("width")), "tHeight", num(thumb(x).get("height"))))
                .collect(Collectors.toList());
    }

    Map<String, Object> scope(StoredScope s, StoredUser v) {
        Map<String, Object> o = new LinkedHashMap<>(s.data);
        o.putAll(base(s));
        o.put("owner", item(users.get(s.owner), v));
        o.put("creationTime", s.time);
        o.put("scopeRole", role(s, v));
        o.put("members", members(s, v).collect(Collectors.toList()));
        o.put("viewCount", s.views);
        o.put("template", s.template);
        o.put("likedUsers", s.hearts.stream().map(u -> item(users.get(u), v)).collect(Collectors.toList()));
        o.put("attachImages", attach(s));
        o.put("stats", stats(s, v));
        return o;
    }

    Map<String, Object> info(StoredScope s, StoredUser v) {
        return mapOf("id", s.id, "caption", s.data.get("caption"), "creationTime", s.time, "description", s.data.get("description"), "owner", owner(s.owner),
                "coverImage", cover(s), "sourceType", s.data.get("sourceType"), "contentType", s.data.get("contentType"), "showType", s.data.get("showType"),
                "stats", stats(s, v), "shareType", s.data.get("shareType"), "attachImages", attach(s), "h5Url", s.data.get("h5Url"));
    }

    String role(StoredScope s, StoredUser v) { return v != null && v.id == s.owner ? "OWN" : v != null && s.members.containsKey(v.id) ? s.members.get(v.id) : "VIEW"; }

    boolean member(StoredScope s, StoredUser v) { return v != null && (v.id == s.owner || s.members.containsKey(v.id)); }

    boolean sees(StoredScope s, StoredUser v) { return !"PRIVATE".equals(s.data.get("shareType")) || member(s, v); }

    boolean sees(StoredMedia x, StoredUser v) { return x.owner == v.id || x.scopes.isEmpty() || x.scopes.stream().map(scopes::get).anyMatch(s -> s != null && sees(s, v)); }

    boolean mayAdd(StoredScope s, StoredUser v) {
        Object t = s.data.get("sourceType");
        return member(s, v) || "ALL".equals(t) || "OPEN".equals(t) || "USER".equals(t) && users.get(s.owner).follows.contains(v.id);
    }

    Stream<StoredMedia> shown(StoredScope s) {
        List<Long> l = new ArrayList<>(s.media);
        Collections.reverse(l);
        return l.stream().filter(i -> !s.hidden.contains(i)).map(media::get).filter(Objects::nonNull);
    }

    Stream<StoredNotification> invites(StoredScope s) { return notes.values().stream().filter(n -> "SCOPE_INVITATION".equals(n.type) && n.target == s.id); }

    Map<String, Object> memberItem(StoredUser u, StoredUser v, String role, String status, Long inv) {
        Map<String, Object> o = item(u, v);
        o.put("scopeRole", role); o.put("status", status); o.put("invitationId", inv);
        return o;
    }

    Stream<Map<String, Object>> members(StoredScope s, StoredUser v) {
        return Stream.concat(Stream.concat(Stream.of(memberItem(users.get(s.owner), v, "OWN", "ADDED", null)),
                s.members.entrySet().stream().map(e -> memberItem(users.get(e.getKey()), v, e.getValue(), "ADDED", null))),
                invites(s).map(n -> memberItem(users.get(n.to), v, n.role, "REQUESTED", n.id)));
    }

    StoredNotification note(long to, StoredUser from, String type, Long target, String targetType, String targetName, String icon, String data) {
        if (to == from.id) return null;
        StoredNotification n = new StoredNotification();
        n.id = id(); n.to = to; n.from = from.id; n.type = type; n.target = target; n.targetType = targetType; n.targetName = targetName; n.icon = icon; n.data = data;
        notes.put(n.id, n);
        return n;
    }

    StoredNotification note(long to, StoredUser from, String type, StoredMedia x, String data) { return note(to, from, type, x.id, "MEDIA", str(x.data.get("caption")), str(thumb(x).get("url")), data); }

    StoredNotification note(long to, StoredUser from, String type, StoredScope s, String data) { return note(to, from, type, s.id, "MIXED".equals(s.data.get("contentType")) ? "MIXED" : "SCOPE", str(s.data.get("caption")), cover(s), data); }

    Map<String, Object> noteItem(StoredNotification n, StoredUser v) {
        StoredUser from = users.get(n.from);
        return mapOf("id", n.id, "type", n.type, "creationTime", n.time, "sender", item(from, v), "receiverId", n.to, "data", n.data, "comment", n.data,
                "ownerName", users.get(targetOwner(n)).name, "target", n.target == null ? null : mapOf("targetId", n.target, "targetName", n.targetName, "type", n.targetType, "icon", n.icon),
                "commentData", n.commentId == null ? null : mapOf("commentId", n.commentId));
    }

    long targetOwner(StoredNotification n) {
        StoredMedia x = "MEDIA".equals(n.targetType) ? media.get(n.target) : null;
        StoredScope s = n.target != null && !"MEDIA".equals(n.targetType) ? scopes.get(n.target) : null;
        return x != null ? x.owner : s != null ? s.owner : n.to;
    }

    Map<String, Object> feature(long id, String label, String type, List<StoredScope> items, StoredUser v) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (StoredScope s : items) {
            Map<String, Object> o = mapOf("id", s.id, "featureItemType", "MIXED".equals(s.data.get("contentType")) ? "MIXED" : "SCOPE", "key", String.valueOf(s.id),
                    "label", s.data.get("caption"), "imagePath", cover(s), "sequence", l.size(), "startTime", s.data.get("startTime"), "endTime", s.data.get("endTime"),
                    "owner", owner(s.owner), "stats", stats(s, v), "attachImages", attach(s), "description", s.data.get("description"), "h5Url", s.data.get("h5Url"));
            Object loc = s.data.get("location");
            o.put("location", loc instanceof Map ? str(((Map<?, ?>) loc).get("address")) : null);
            l.add(o);
        }
        return mapOf("id", id, "label", label, "featureType", type, "itemList", l);
    }

    Stream<StoredScope> open(StoredUser v) { return scopes.values().stream().filter(s -> sees(s, v)); }

    List<StoredScope> featured(long id) {
        Comparator<StoredScope> byFavs = Comparator.comparingInt(s -> -(s.favs.size() * 10 + s.hearts.size() * 10 + s.views));
        Predicate<StoredScope> mixed = s -> "MIXED".equals(s.data.get("contentType"));
        Predicate<StoredScope> live = s -> s.data.get("startTime") != null && num(s.data.get("startTime")) <= now() && (s.data.get("endTime") == null || num(s.data.get("endTime")) >= now());
        Stream<StoredScope> pub = scopes.values().stream().filter(s -> "PUBLIC".equals(s.data.get("shareType")));
        Stream<StoredScope> l = id == 1 ? pub.filter(mixed.negate()).sorted(byFavs) : id == 2 ? pub.filter(mixed).sorted(Comparator.comparingLong(s -> -s.updated))
                : id == 60 ? pub.filter(live) : Stream.empty();
        return l.limit(20).collect(Collectors.toList());
    }

    long topic(String tag) { return topics.computeIfAbsent(tag, t -> id()); }

    Map<String, Object> topicView(String tag, StoredUser v) {
        List<StoredScope> l = open(v).filter(s -> tag.equals(s.data.get("tag"))).sorted(Comparator.comparingInt(s -> -s.views)).collect(Collectors.toList());
        return mapOf("id", topics.get(tag), "caption", tag, "description", l.size() + " albums", "owner", l.isEmpty() ? null : owner(l.get(0).owner),
                "coverImage", l.isEmpty() ? null : cover(l.get(0)), "viewCount", l.stream().mapToInt(s -> s.views).sum(),
                "creationTime", l.stream().mapToLong(s -> s.time).min().orElse(0), "scopes", l.stream().map(s -> mapOf("id", s.id, "caption", s.data.get("caption"),
                        "coverImage", cover(s), "description", s.data.get("description"), "showType", s.data.get("showType"), "contentType", s.data.get("contentType"),
                        "owner", owner(s.owner), "mediaCount", shown(s).count(), "viewCount", s.views)).collect(Collectors.toList()));
    }

    Map<String, Object> group(StoredGroup g, StoredUser v) {
        return mapOf("id", g.id, "name", g.name, "mark", g.mark, "profile", g.profile, "followStatus", g.followers.contains(v.id) ? "1" : "0",
                "followNum", g.followers.size(), "scopeNum", g.scopes.size(), "updateTime", g.updated, "createTime", g.created);
    }

    Map<String, Object> star(StoredUser u) {
        return mapOf("id", String.valueOf(u.id), "score", totalScore(u), "userName", u.email != null ? u.email : u.phone, "headImg", u.avatar, "name", u.name,
                "validFlag", "1", "todayScore", todayScore(u), "createTime", u.created, "updateTime", now());
    }

    Map<String, Object> signInfo(StoredUser u) {
        List<long[]> l = signs.getOrDefault(u.id, Collections.emptyList());
        long[] last = l.isEmpty() ? null : l.get(l.size() - 1);
        boolean current = last != null && last[0] >= day(now()) - DAY;
        return mapOf("id", u.id, "userId", String.valueOf(u.id), "signUuid", last == null ? null : u.id + "-" + last[0], "signSeriesStart", current ? last[0] - (last[2] - 1) * DAY : 0,
                "signSeriesEnd", current ? last[0] : 0, "days", current ? last[2] : 0, "score", totalScore(u), "todaySignScore", todayScore(u),
                "createTime", u.created, "updateTime", last == null ? u.created : last[3]);
    }

    static Date date(String s) throws Exception {
        return s == null ? null : new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s);
    }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double p = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * p / 2), 2) + Math.cos(lat1 * p) * Math.cos(lat2 * p) * Math.pow(Math.sin((lon2 - lon1) * p / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    static boolean near(Object loc, double lat, double lon, double radius) {
        if (!(loc instanceof Map)) return false;
        Map<?, ?> l = (Map<?, ?>) loc;
        return l.get("latitude") != null && l.get("longitude") != null
                && dist(lat, lon, ((Number) l.get("latitude")).doubleValue(), ((Number) l.get("longitude")).doubleValue()) <= radius;
    }

    @SuppressWarnings("unchecked")
    void mediaUrls(Req r, Map<String, Object> d) {
        List<Object> all = new ArrayList<>(Arrays.asList(d.get("thumbnail"), d.get("retina"), d.get("video")));
        if (d.get("mediaData") instanceof Collection) all.addAll((Collection<Object>) d.get("mediaData"));
        for (Object o : all)
            if (o instanceof Map) {
                Map<String, Object> md = (Map<String, Object>) o;
                md.put("url", full(r, md.get("url") == null ? md.get("fileName") : md.get("url")));
            }
        Object main = d.get("retina") instanceof Map ? d.get("retina") : d.get("thumbnail");
        if (main instanceof Map && d.get("url") == null || str(d.get("url")) != null && str(d.get("url")).startsWith("public/"))
            d.put("url", main instanceof Map ? ((Map<?, ?>) main).get("url") : null);
    }

    static final List<String> COMPUTED = Arrays.asList("id", "owner", "stats", "members", "scopeRole", "likedUsers", "attachImages", "viewCount", "creationTime",
            "uploadTime", "scopes", "template");

    static Map<String, Object> keep(Map<String, Object> body) {
        Map<String, Object> d = new LinkedHashMap<>(body);
        d.keySet().removeAll(COMPUTED);
        return d;
    }

    void link(StoredMedia x, StoredScope s) {
        if (!x.scopes.contains(s.id)) x.scopes.add(s.id);
        if (!s.media.contains(x.id)) s.media.add(x.id);
        s.updated = now();
    }

    void unlink(StoredMedia x, StoredScope s) { x.scopes.remove(s.id); s.media.remove(x.id); s.hidden.remove(x.id); }

    /** Gives each item of an article (its imageList) that has none an id, by which an edit names the items it keeps. */
    @SuppressWarnings("unchecked")
    void itemIds(StoredScope s) {
        if (s.data.get("imageList") instanceof List)
            for (Object t : (List<Object>) s.data.get("imageList"))
                if (t instanceof Map && ((Map<String, Object>) t).get("id") == null) ((Map<String, Object>) t).put("id", id());
    }

    /** An article's items as the images of its scope: each item's picture (thumbnail, retina) with its text. */
    @SuppressWarnings("unchecked")
    Stream<Map<String, Object>> items(Req r, StoredScope s) {
        return items(r, s.data.get("imageList") instanceof List ? (List<Object>) s.data.get("imageList") : new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    Stream<Map<String, Object>> items(Req r, List<Object> l) {
        return l.stream().filter(t -> t instanceof Map).map(t -> {
            Map<String, Object> item = (Map<String, Object>) t;
            Map<String, Object> image = item.get("image") instanceof Map ? (Map<String, Object>) item.get("image") : mapOf();
            Map<String, Object> o = mapOf("id", item.get("id"), "mediaType", image.get("mediaType"), "shotTime", image.get("shotTime"),
                    "location", image.get("location"), "text", item.get("text"));
            if (image.get("mediaData") instanceof Collection)
                for (Object md : (Collection<Object>) image.get("mediaData"))
                    if (md instanceof Map) {
                        Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) md);
                        d.put("url", full(r, d.get("url") == null ? d.get("fileName") : d.get("url")));
                        o.put("RTN".equals(d.get("resolution")) ? "retina" : "thumbnail", d);
                    }
            return o;
        });
    }

    @SuppressWarnings("unchecked")
    StoredScope createScope(Req r) {
        StoredScope s = new StoredScope();
        s.id = id(); s.owner = r.me.id; s.data = keep(r.body);
        itemIds(s);
        s.data.putIfAbsent("shareType", "PUBLIC");
        s.data.putIfAbsent("sourceType", "MEMBER");
        s.data.putIfAbsent("contentType", "PHOTO");
        if (s.data.get("shareType") == null) s.data.put("shareType", "PUBLIC");
        if (s.data.get("sourceType") == null) s.data.put("sourceType", "MEMBER");
        if (s.data.get("contentType") == null) s.data.put("contentType", "PHOTO");
        s.template = r.body.get("template") != null ? r.body.get("template") : templates.isEmpty() ? null : templates.get(0);
        if (s.data.get("tag") != null) topic(str(s.data.get("tag")));
        scopes.put(s.id, s);
        return s;
    }

    // ---- routes

    @SuppressWarnings("unchecked")
    void routes() {
        // sign-in tokens (SignupUtil)
        on("POST", "/auth/login", false, r -> {
            StoredUser u = byName(r.param("username"));
            if (u == null || u.password == null || !u.password.equals(r.param("password"))) throw new Fail(401, "BAD_CREDENTIALS");
            return grant(u);
        });
        on("POST", "/auth/refresh", false, this::refreshed);
        on("POST", "/auth/signup", false, r -> signup(r, false));
        on("POST", "/auth/signup/phone", false, r -> signup(r, true));
        on("POST", "/auth/signup/token", false, this::tokenSignup);
        on("POST", "/auth/password/reset", false, r -> {
            StoredUser u = byName(r.param("email"));
            if (u == null || u.email == null) throw new Fail(404, "EMAIL_NOT_FOUND");
            u.resetCode = UUID.randomUUID().toString();
            System.out.println("password reset code for " + u.email + ": " + u.resetCode);
            return ok();
        });
        on("POST", "/sms/codes", false, r -> { smsCodes.put("(" + r.param("country") + ")" + r.param("phone"), r.param("code")); return ok(); }); // from the SMS service
        on("POST", "/auth/password/reset/phone", false, r -> {
            StoredUser u = byName(r.param("phone"));
            if (u == null || u.phone == null) throw new Fail(404, "PHONE_NOT_REGISTERED");
            smsChecked(r);
            u.password = found(r.param("password"));
            return grant(u);
        });

        // WeChat's sign-in server (WXEntryActivity): the auth code that the WeChat app hands over names its user, "openid:nonce"
        on("POST", "/sns/oauth2/access_token", false, r -> {
            String code = r.param("code");
            // Unlike WeChat's server, appid and secret are never read, and any code holding a
            // colon is accepted as often as it is sent; WeChat takes each code it issued once and
            // only for a short time.
            if (code == null || !code.contains(":") || !"authorization_code".equals(r.param("grant_type"))) return mapOf("errcode", 40029, "errmsg", "invalid code");
            String token = UUID.randomUUID().toString();
            // The openid is whatever comes before the first colon, so a code "weixin_1a2b:xyz"
            // yields the openid "weixin_1a2b"; WeChat looks the code up instead.
            weChat.put(token, code.substring(0, code.indexOf(':')));
            // expires_in says 7200 seconds, but weChat entries are never removed, so the token
            // keeps working; and no route takes this refresh_token back, where WeChat has a
            // refresh call.
            return mapOf("access_token", token, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(), "openid", weChat.get(token), "scope", "snsapi_userinfo");
        });
        on("POST", "/sns/userinfo", false, r -> {
            String openid = weChat.get(String.valueOf(r.param("access_token")));
            if (openid == null || !openid.equals(r.param("openid"))) return mapOf("errcode", 40001, "errmsg", "invalid credential");
            // Only openid and a nickname equal to it; WeChat's userinfo also carries fields such
            // as sex, city, headimgurl and unionid.
            return mapOf("openid", openid, "nickname", openid);
        });

        // users
        on("GET", "/users/me", true, r -> user(r.me, r.me));
        on("DELETE", "/users/me/logout", true, r -> {
            access.remove(r.ex.getRequestHeaders().getFirst("Authorization").substring(7).trim());
            return null;
        });
        on("POST", "/users/me/followings", true, r -> {
            StoredUser u = found(users.get(num(r.body.get("id"))));
            if (u != r.me && r.me.follows.add(u.id)) note(u.id, r.me, "FOLLOW", null, null, null, null, null);
            return ok();
        });
        on("DELETE", "/users/me/followings/{id}", true, r -> { r.me.follows.remove(r.id(1)); return null; });
        on("GET", "/users/me/uploadscopes", true, r -> list(page(r, scopes.values().stream().filter(s -> mayAdd(s, r.me))
                .sorted(Comparator.comparingLong(s -> -s.updated)).map(this::base))));
        on("GET", "/users/me/images", true, r -> list(page(r, media.values().stream().filter(x -> x.owner == r.me.id)
                .sorted(Comparator.comparingLong(x -> -x.time)).map(x -> img(x, r.me)))));
        on("PUT", "/users/me/devicetoken", true, r -> { r.me.deviceToken = r.param("deviceToken"); return ok(); });
        on("GET", "/users/me/notifications", true, r -> {
            List<StoredNotification> l = notes.values().stream().filter(n -> n.to == r.me.id).sorted(Comparator.comparingLong(n -> -n.time)).collect(Collectors.toList());
            List<Map<String, Object>> out = page(r, l.stream().map(n -> noteItem(n, r.me)));
            l.forEach(n -> n.read = true);
            return list(out);
        });
        on("GET", "/users/me/status", true, r -> mapOf("result", "OK", "data", mapOf(
                "new_notice", String.valueOf(notes.values().stream().filter(n -> n.to == r.me.id && !n.read && !"SCOPE_INVITATION".equals(n.type)).count()
                        + news.stream().filter(n -> !newsRead.getOrDefault(num(n.get("id")), Collections.emptySet()).contains(r.me.id)).count()),
                "new_request", String.valueOf(notes.values().stream().filter(n -> n.to == r.me.id && !n.read && "SCOPE_INVITATION".equals(n.type)).count()))));
        on("GET", "/users/me/qiniutoken", true, r -> {
            // Plain random UUIDs that never expire, where Qiniu's tokens are signed upload
            // policies; both act alike here, and files sent under either land in the one map that
            // GET returns directly, with no private-download signing as Qiniu asks for private
            // buckets.
            String pub = UUID.randomUUID().toString(), priv = UUID.randomUUID().toString();
            upTokens.put(pub, r.me.id);
            upTokens.put(priv, r.me.id);
            return mapOf("qiniuPublicToken", pub, "qiniuPrivateToken", priv);
        });
        on("PUT", "/users/me/invitations/{id}", true, r -> {
            StoredNotification n = found(notes.get(r.id(1)));
            allow(n.to == r.me.id && "SCOPE_INVITATION".equals(n.type));
            notes.remove(n.id);
            StoredScope s = scopes.get(n.target);
            boolean yes = "ACCEPT".equals(r.param("response"));
            if (s != null && yes) s.members.put(r.me.id, n.role == null ? "ADMIN" : n.role);
            if (s != null) note(n.from, r.me, yes ? "SCOPE_INVITATION_ACCEPT" : "SCOPE_INVITATION_DECLINE", s, null);
            return null;
        });
        on("PUT", "/users/me/avatar", true, r -> { r.me.avatar = full(r, r.body.get("avatar")); return null; });
        on("PUT", "/users/me/settings", true, r -> { r.me.settings = r.body.get("settings"); return null; });
        on("PUT", "/users/me/name", true, r -> { r.me.name = found(r.param("name")); return null; });
        on("PUT", "/users/me/signature", true, r -> { r.me.signature = r.param("signature"); return null; });
        on("PUT", "/users/me/password", true, r -> {
            if (r.me.password != null && !r.me.password.equals(r.param("oldPassword"))) throw new Fail(403, "BAD_CREDENTIALS");
            r.me.password = found(r.param("password"));
            access.remove(r.ex.getRequestHeaders().getFirst("Authorization").substring(7).trim());
            return grant(r.me);
        });
        on("DELETE", "/users/me/accounts/{provider}", true, r -> { r.me.accounts.remove(r.pathGroups[1]); return null; });
        on("GET", "/users", true, r -> {
            String name = twice(r.query.get("nickname"));
            searched("USER", name);
            return list(page(r, users.values().stream().filter(u -> has(u.name, name)).map(u -> follow(u, r.me))));
        });
        on("GET", "/users/{id}", true, r -> user(found(users.get(r.id(1))), r.me));
        on("GET", "/users/{id}/followings", true, r -> list(page(r, found(users.get(r.id(1))).follows.stream().map(users::get).map(u -> follow(u, r.me)))));
        on("GET", "/users/{id}/followers", true, r -> list(page(r, followers(found(users.get(r.id(1)))).map(u -> follow(u, r.me)))));
        on("GET", "/users/{id}/images", true, r -> list(page(r, media.values().stream().filter(x -> x.owner == r.id(1) && sees(x, r.me))
                .sorted(Comparator.comparingLong(x -> -x.time)).map(x -> img(x, r.me)))));

        // media
        on("POST", "/image", true, r -> {
            StoredMedia x = new StoredMedia();
            x.id = id(); x.owner = r.me.id; x.data = keep(r.body);
            mediaUrls(r, x.data);
            media.put(x.id, x);
            for (Object o : r.body.get("scopes") instanceof List ? (List<Object>) r.body.get("scopes") : Collections.emptyList()) {
                StoredScope s = scopes.get(num(((Map<String, Object>) o).get("id")));
                if (s != null && mayAdd(s, r.me)) link(x, s);
            }
            for (Object t : x.data.get("tags") instanceof List ? (List<Object>) x.data.get("tags") : Collections.emptyList())
                if (t instanceof Map) topic(str(((Map<String, Object>) t).get("text")));
            r.status = 201;
            return mapOf("result", "OK", "image", img(x, r.me));
        });
        on("GET", "/image/{id}", true, r -> { StoredMedia x = found(media.get(r.id(1))); allow(sees(x, r.me)); x.views++; return img(x, r.me); });
        on("PUT", "/image/{id}", true, r -> {
            StoredMedia x = found(media.get(r.id(1)));
            allow(x.owner == r.me.id);
            Map<String, Object> d = keep(r.body);
            d.values().removeIf(Objects::isNull);
            x.data.putAll(d);
            mediaUrls(r, x.data);
            return mapOf("result", "OK", "image", img(x, r.me));
        });
        on("POST", "/image/{id}/likes", true, r -> {
            StoredMedia x = found(media.get(r.id(1)));
            if (x.likes.add(r.me.id)) note(x.owner, r.me, "LIKE", x, null);
            return ok();
        });
        on("DELETE", "/image/{id}/likes/{uid}", true, r -> {
            allow(r.id(2) == 0 || r.id(2) == r.me.id);
            found(media.get(r.id(1))).likes.remove(r.me.id);
            return null;
        });
        on("GET", "/image/{id}/likes", true, r -> list(page(r, found(media.get(r.id(1))).likes.stream().map(users::get).map(u -> follow(u, r.me)))));
        on("GET", "/image/{id}/rescopers", true, r -> list(page(r, found(media.get(r.id(1))).rescopers.stream().map(users::get).map(u -> follow(u, r.me)))));
        on("POST", "/image/{id}/reports", true, r -> {
            found(media.get(r.id(1)));
            reports.add(mapOf("mediaId", r.id(1), "userId", r.me.id, "reason", r.param("reason"), "time", now()));
            return ok();
        });
        on("POST", "/image/{id}/comments", true, r -> {
            StoredMedia x = found(media.get(r.id(1)));
            StoredComment c = newComment(r, x.id, false);
            StoredNotification n = note(x.owner, r.me, "COMMENT", x, c.text);
            if (n != null) n.commentId = c.id;
            if (c.replyTo != null && comments.get(c.replyTo).user != x.owner && (n = note(comments.get(c.replyTo).user, r.me, "COMMENT_OTHER", x, c.text)) != null)
                n.commentId = c.id;
            r.status = 201;
            return mapOf("result", "OK", "id", c.id);
        });
        on("DELETE", "/image/{id}/comments/{cid}", true, r -> deleteComment(r, found(media.get(r.id(1))).owner));
        on("GET", "/image/{id}/comments", true, r -> list(page(r, commentsOf(found(media.get(r.id(1))).id, false).stream().map(this::comment))));
        on("GET", "/image", true, r -> {
            String tag = twice(r.query.get("tag"));
            searched("IMAGE", tag);
            long ts = Long.parseLong(r.queryOr("timestamp", String.valueOf(now())));
            Date from = date(r.query.get("time_start")), to = date(r.query.get("time_end"));
            StoredMedia at = r.query.containsKey("imageid") ? found(media.get(Long.parseLong(r.query.get("imageid")))) : null;
            Object loc = at != null ? at.data.get("location") : null;
            double lat = loc instanceof Map ? num0(((Map<?, ?>) loc).get("latitude")) : Double.parseDouble(r.queryOr("loc_lat", "0")),
                    lon = loc instanceof Map ? num0(((Map<?, ?>) loc).get("longitude")) : Double.parseDouble(r.queryOr("loc_lon", "0")),
                    radius = Double.parseDouble(r.queryOr("radius", "1000"));
            boolean geo = r.query.containsKey("loc_lat") || at != null;
            String exclude = r.query.get("scopeid");
            return list(page(r, media.values().stream().filter(x -> x.time <= ts && sees(x, r.me) && x != at)
                    .filter(x -> tag == null || tags(x).stream().anyMatch(t -> t.equalsIgnoreCase(tag)))
                    .filter(x -> !geo || near(x.data.get("location"), lat, lon, radius))
                    .filter(x -> from == null || num(x.data.get("shotTime") != null ? x.data.get("shotTime") : x.time) >= from.getTime())
                    .filter(x -> to == null || num(x.data.get("shotTime") != null ? x.data.get("shotTime") : x.time) <= to.getTime())
                    .filter(x -> exclude == null || !x.scopes.contains(Long.parseLong(exclude)))
                    .sorted(Comparator.comparingLong(x -> -x.time)).map(x -> img(x, r.me))));
        });

        // scopes
        on("GET", "/scopes", true, r -> {
            StoredUser u = found(users.get(Long.parseLong(r.queryOr("userid", "0"))));
            String share = r.query.get("shareType");
            Stream<StoredScope> l = "ME".equals(share) ? scopes.values().stream().filter(s -> member(s, u)) : scopes.values().stream().filter(s -> s.owner == u.id);
            Stream<Map<String, Object>> out = l.filter(s -> sees(s, r.me)).filter(s -> share == null || "ME".equals(share) || share.equals(s.data.get("shareType")))
                    .sorted(Comparator.comparingLong(s -> -s.updated)).map(s -> scope(s, r.me));
            return mapOf("data", page(r, out), "pageOwner", mapOf("id", u.id, "name", u.name, "avatar", u.avatar, "signature", u.signature, "role", "USER",
                    "followerCount", followers(u).count(), "followingCount", u.follows.size(),
                    "imageCount", media.values().stream().filter(x -> x.owner == u.id).count(), "favoritedScopeCount", scopes.values().stream().filter(s -> s.favs.contains(u.id)).count()));
        });
        on("GET", "/scope/likes", true, r -> {
            long uid = Long.parseLong(r.queryOr("userid", String.valueOf(r.me.id)));
            return list(page(r, open(r.me).filter(s -> s.favs.contains(uid)).map(s -> scope(s, r.me))));
        });
        on("POST", "/scope/likes", true, r -> {
            StoredScope s = found(scopes.get(num(r.body.get("id"))));
            allow(sees(s, r.me));
            if (s.favs.add(r.me.id)) note(s.owner, r.me, "FAVORITE_SCOPE", s, null);
            r.status = 201;
            return mapOf("result", "OK", "scope", scope(s, r.me));
        });
        on("DELETE", "/scope/likes/{id}", true, r -> { found(scopes.get(r.id(1))).favs.remove(r.me.id); return null; });
        on("GET", "/scope/templates", true, r -> list(templates));
        on("GET", "/scope/nearby", true, r -> {
            double lat = Double.parseDouble(r.queryOr("loc_lat", "0")), lon = Double.parseDouble(r.queryOr("loc_lon", "0"));
            List<Map<String, Object>> close = scopes.values().stream().filter(s -> mayAdd(s, r.me) && near(s.data.get("location"), lat, lon,
                    s.data.get("radius") == null ? 1000 : num0(s.data.get("radius")))).map(this::upload).collect(Collectors.toList());
            List<Map<String, Object>> mine = scopes.values().stream().filter(s -> member(s, r.me)).sorted(Comparator.comparingLong(s -> -s.updated))
                    .map(this::upload).filter(s -> !close.contains(s)).collect(Collectors.toList());
            return list(Arrays.asList(close, mine));
        });
        on("GET", "/scope", true, r -> {
            String name = twice(r.query.get("name"));
            searched("SCOPE", name);
            double lat = Double.parseDouble(r.queryOr("loc_lat", "0")), lon = Double.parseDouble(r.queryOr("loc_lon", "0")), radius = Double.parseDouble(r.queryOr("radius", "1000"));
            return list(page(r, open(r.me).filter(s -> name != null ? has(str(s.data.get("caption")), name) : near(s.data.get("location"), lat, lon, radius))
                    .sorted(Comparator.comparingLong(s -> -s.updated)).map(s -> scope(s, r.me))));
        });
        on("POST", "/scope", true, r -> { StoredScope s = createScope(r); r.status = 201; return mapOf("result", "OK", "scope", scope(s, r.me)); });
        on("GET", "/scope/{id}", true, r -> { StoredScope s = found(scopes.get(r.id(1))); allow(sees(s, r.me)); s.views++; return scope(s, r.me); });
        on("PUT", "/scope/{id}", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            Map<String, Object> d = keep(r.body);
            d.values().removeIf(Objects::isNull);
            s.data.putAll(d);
            s.updated = now();
            if (s.data.get("tag") != null) topic(str(s.data.get("tag")));
            return mapOf("result", "OK", "scope", scope(s, r.me));
        });
        on("DELETE", "/scope/{id}", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(s.owner == r.me.id);
            new ArrayList<>(s.media).forEach(i -> unlink(media.get(i), s));
            scopes.remove(s.id);
            notes.values().removeIf(n -> "SCOPE_INVITATION".equals(n.type) && n.target == s.id);
            groups.values().forEach(g -> g.scopes.remove(s.id));
            return null;
        });
        on("GET", "/scope/{id}/images", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(sees(s, r.me));
            long ts = Long.parseLong(r.queryOr("timestamp", String.valueOf(now())));
            if ("0".equals(r.queryOr("page", "0"))) s.views++;
            return mapOf("data", page(r, "MIXED".equals(s.data.get("contentType")) ? items(r, s)
                    : shown(s).filter(x -> x.time <= ts).map(x -> img(x, r.me))), "scope", scope(s, r.me));
        });
        on("POST", "/scope/{id}/images", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            StoredMedia x = found(media.get(num(r.body.get("id"))));
            allow(mayAdd(s, r.me) && sees(x, r.me));
            link(x, s);
            if (x.owner != r.me.id && x.rescopers.add(r.me.id)) note(x.owner, r.me, "RESCOPE", x, str(s.data.get("caption")));
            return ok();
        });
        on("PUT", "/scope/{id}/images", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            s.data.put("imageList", r.body.get("imageList"));
            itemIds(s);
            s.updated = now();
            return ok();
        });
        on("DELETE", "/scope/{sid}/images/{id}", true, r -> {
            StoredMedia x = found(media.get(r.id(2)));
            if (r.id(1) == -1) {
                allow(x.owner == r.me.id);
                new ArrayList<>(x.scopes).forEach(i -> unlink(x, scopes.get(i)));
                media.remove(x.id);
            } else {
                StoredScope s = found(scopes.get(r.id(1)));
                allow(member(s, r.me) || x.owner == r.me.id);
                unlink(x, s);
            }
            return null;
        });
        on("GET", "/scope/{id}/users", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            String name = twice(r.query.get("nickname"));
            if (name == null) return list(page(r, members(s, r.me)));
            Map<Object, Map<String, Object>> known = members(s, r.me).collect(Collectors.toMap(o -> o.get("id"), o -> o));
            return list(page(r, users.values().stream().filter(u -> has(u.name, name))
                    .map(u -> known.containsKey(u.id) ? known.get(u.id) : memberItem(u, r.me, null, null, null))));
        });
        on("POST", "/scope/{id}/invites", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(!"VIEW".equals(role(s, r.me)));
            StoredUser u = found(users.get(num(r.body.get("inviteeId"))));
            if (member(s, u)) return ok();
            StoredNotification old = invites(s).filter(n -> n.to == u.id).findFirst().orElse(null);
            StoredNotification n = old != null ? old : note(u.id, r.me, "SCOPE_INVITATION", s, null);
            n.role = r.body.get("role") == null ? "ADMIN" : str(r.body.get("role"));
            return mapOf("result", "OK", "id", n.id);
        });
        on("DELETE", "/scope/{id}/invites/{inv}", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(!"VIEW".equals(role(s, r.me)));
            notes.values().removeIf(n -> n.id == r.id(2) && "SCOPE_INVITATION".equals(n.type) && n.target == s.id);
            return null;
        });
        on("DELETE", "/scope/{id}/users/{uid}", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            long uid = r.id(2);
            allow(uid == r.me.id || s.owner == r.me.id);
            if (s.members.remove(uid) != null)
                if (uid == r.me.id) note(s.owner, r.me, "SCOPE_ACCESS_QUIT", s, null); else note(uid, r.me, "SCOPE_ACCESS_REMOVE", s, null);
            return null;
        });
        on("POST", "/scope/{id}/hearts", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            if (s.hearts.add(r.me.id)) note(s.owner, r.me, "MIXED".equals(s.data.get("contentType")) ? "HEART_MIXED" : "HEART_SCOPE", s, null);
            return ok();
        });
        on("DELETE", "/scope/{id}/hearts", true, r -> { found(scopes.get(r.id(1))).hearts.remove(r.me.id); return null; });
        on("PUT", "/scope/{id}/property", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            s.template = found(templates.stream().filter(t -> num(t.get("id")) == num(r.body.get("value"))).findFirst().orElse(null));
            return ok();
        });
        on("PUT", "/scope/{id}/cover", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            s.data.put("coverImage", crop(r, found(media.get(num(r.body.get("coverImageId"))))));
            s.updated = now();
            return mapOf("result", "OK", "value", s.data.get("coverImage"));
        });
        on("PUT", "/scope/{id}/source", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(s.owner == r.me.id);
            s.data.put("sourceType", found(r.param("sourceType")));
            return ok();
        });
        on("GET", "/scope/{id}/moderates", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            long ts = Long.parseLong(r.queryOr("timestamp", String.valueOf(now())));
            List<Long> l = new ArrayList<>(s.media);
            Collections.reverse(l);
            return list(page(r, l.stream().map(media::get).filter(x -> x.time <= ts).map(x -> mapOf("id", x.id, "mediaId", x.id, "mediaType", x.data.get("mediaType"),
                    "thumbnail", x.data.get("thumbnail"), "videoLength", num(x.data.get("videoLength")), "curated", !s.hidden.contains(x.id)))));
        });
        on("PUT", "/scope/{id}/moderates/{mid}", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(member(s, r.me) && s.media.contains(r.id(2)));
            if (Boolean.TRUE.equals(r.body.get("curated"))) s.hidden.remove(r.id(2)); else s.hidden.add(r.id(2));
            return ok();
        });
        on("POST", "/scope/{id}/comments", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(sees(s, r.me));
            StoredComment c = newComment(r, s.id, true);
            String type = "MIXED".equals(s.data.get("contentType")) ? "COMMENT_MIXED" : "COMMENT_SCOPE";
            StoredNotification n = note(s.owner, r.me, type, s, c.text);
            if (n != null) n.commentId = c.id;
            if (c.replyTo != null && comments.get(c.replyTo).user != s.owner && (n = note(comments.get(c.replyTo).user, r.me, type, s, c.text)) != null)
                n.commentId = c.id;
            r.status = 201;
            return mapOf("result", "OK", "id", c.id);
        });
        on("DELETE", "/scope/{id}/comments/{cid}", true, r -> deleteComment(r, found(scopes.get(r.id(1))).owner));
        on("GET", "/scope/{id}/comments", true, r -> list(page(r, commentsOf(found(scopes.get(r.id(1))).id, true).stream().map(this::comment))));

        // home, discovery, feeds, news
        on("GET", "/features/home/3/plus", true, r -> {
            long since = r.me.followTime;
            boolean fresh = media.values().stream().anyMatch(x -> r.me.follows.contains(x.owner) && x.time > since && sees(x, r.me));
            return mapOf("featureUsers", users.values().stream().sorted(Comparator.comparingLong(u -> -followers(u).count())).limit(10)
                            .map(u -> mapOf("id", u.id, "featureItemType", "USER", "key", String.valueOf(u.id), "label", u.name, "imagePath", u.avatar,
                                    "sequence", 0, "promotionLevel", String.valueOf(followers(u).count()))).collect(Collectors.toList()),
                    "featureTextScopes", featured(2).stream().map(s -> scope(s, r.me)).collect(Collectors.toList()),
                    "featureScopes", Arrays.asList(feature(1, "banner", "SCOPE", featured(1), r.me), feature(2, "mixed", "SCOPE", featured(2), r.me)),
                    "featureImages", media.values().stream().filter(x -> sees(x, r.me)).sorted(Comparator.comparingLong(x -> -x.likes.size() * DAY - x.time))
                            .limit(20).map(x -> img(x, r.me)).collect(Collectors.toList()),
                    "topSearches", topSearches(), "followScopes", fresh ? "1" : "0", "isSign", todayScore(r.me) > 0 ? "1" : "0");
        });
        on("GET", "/features/{fid}/items/{iid}/images", true, r -> {
            StoredScope s = scopes.get(r.id(2));
            long ts = Long.parseLong(r.queryOr("timestamp", String.valueOf(now())));
            double lat = Double.parseDouble(r.queryOr("loc_lat", "0")), lon = Double.parseDouble(r.queryOr("loc_lon", "0")), radius = Double.parseDouble(r.queryOr("radius", "300"));
            Stream<StoredMedia> l = s != null && sees(s, r.me) ? shown(s) : media.values().stream().filter(x -> sees(x, r.me) && near(x.data.get("location"), lat, lon, radius))
                    .sorted(Comparator.comparingLong(x -> -x.time));
            return list(page(r, l.filter(x -> x.time <= ts).map(x -> img(x, r.me))));
        });
        on("GET", "/recommendations", true, r -> mapOf("topSearches", topSearches(),
                "users", users.values().stream().filter(u -> u != r.me).sorted(Comparator.comparingLong(u -> -followers(u).count())).limit(10)
                        .map(u -> mapOf("id", u.id, "avatar", u.avatar, "signature", u.signature, "name", u.name, "sequence", 0, "following", r.me.follows.contains(u.id)))
                        .collect(Collectors.toList()),
                "scopes", open(r.me).filter(s -> "PUBLIC".equals(s.data.get("shareType"))).sorted(Comparator.comparingInt(s -> -s.views)).limit(10)
                        .map(s -> mapOf("id", s.id, "url", Objects.toString(s.data.get("h5Url"), ""), "contentType", s.data.get("contentType"), "caption", s.data.get("caption"), "viewCount", s.views, "sequence", 0))
                        .collect(Collectors.toList()),
                "topics", topics.keySet().stream().map(t -> topicView(t, r.me)).filter(t -> !((List<?>) t.get("scopes")).isEmpty())
                        .map(t -> mapOf("id", t.get("id"), "url", t.get("coverImage"), "caption", t.get("caption"), "viewCount", t.get("viewCount"), "sequence", 0))
                        .collect(Collectors.toList()),
                "features", features,
                "groups", groups.values().stream().map(g -> mapOf("id", 0, "groupId", g.id, "name", g.name, "mark", g.mark, "profile", g.profile,
                        "followState", g.followers.contains(r.me.id) ? "1" : "0", "scopeNum", g.scopes.size(), "followNum", g.followers.size())).collect(Collectors.toList())));
        on("GET", "/topics/{id}", true, r -> topicView(found(topics.entrySet().stream().filter(e -> e.getValue() == r.id(1)).map(Map.Entry::getKey)
                .findFirst().orElse(null)), r.me));
        on("GET", "/feeds/plus", true, r -> list(page(r, open(r.me).filter(s -> r.me.follows.contains(s.owner) && !s.media.isEmpty())
                .sorted(Comparator.comparingLong(s -> -s.updated))
                .map(s -> mapOf("id", s.id, "scope", scope(s, r.me), "user", item(users.get(s.owner), r.me), "mediaCount", shown(s).count(), "lastUpdate", s.updated,
                        "mediaList", shown(s).map(x -> img(x, r.me)).collect(Collectors.toList()))))));
        on("GET", "/feeds/{id}/images", true, r -> {
            StoredScope s = found(scopes.get(r.id(1)));
            allow(sees(s, r.me));
            return list(page(r, shown(s).map(x -> img(x, r.me))));
        });
        on("GET", "/news", true, r -> list(page(r, news.stream().map(n -> newsItem(n, r.me)))));
        on("GET", "/news/{id}", true, r -> {
            Map<String, Object> n = found(news.stream().filter(x -> num(x.get("id")) == r.id(1)).findFirst().orElse(null));
            newsRead.computeIfAbsent(r.id(1), k -> new LinkedHashSet<>()).add(r.me.id);
            return newsItem(n, r.me);
        });

        // NetworkApi
        on("GET", "/v1/sign/normal", true, r -> {
            List<long[]> l = signs.computeIfAbsent(r.me.id, k -> new ArrayList<>());
            long today = day(now());
            if (!l.isEmpty() && l.get(l.size() - 1)[0] == today) throw new Fail(409, "already signed in today");
            long days = !l.isEmpty() && l.get(l.size() - 1)[0] == today - DAY ? l.get(l.size() - 1)[2] + 1 : 1;
            l.add(new long[]{today, Math.min(days, 7), days, now(), id()});
            return signInfo(r.me);
        });
        on("GET", "/v1/sign/get", true, r -> signInfo(r.me));
        on("GET", "/v1/score/detail_list", true, r -> {
            long from = Long.parseLong(r.queryOr("startTime", "0")), to = Long.parseLong(r.queryOr("endTime", String.valueOf(Long.MAX_VALUE)));
            return signs.getOrDefault(r.me.id, Collections.emptyList()).stream().filter(s -> s[3] >= from && s[3] <= to)
                    .map(s -> mapOf("id", s[4], "userId", String.valueOf(r.me.id), "scoreUuid", r.me.id + "-" + s[0], "scoreDetailUuid", String.valueOf(s[4]),
                            "mark", "sign in, day " + s[2], "actionType", "SIGN", "validFlag", "1", "score", s[1], "updateTime", s[3], "createTime", s[3]))
                    .collect(Collectors.toList());
        });
        on("GET", "/v1/star/findAll", true, r -> page(r, users.values().stream().filter(u -> totalScore(u) > 0)
                .sorted(Comparator.comparingLong(u -> -totalScore(u))).map(this::star)));
        on("GET", "/v1/star/findRank", true, r -> page(r, users.values().stream().filter(u -> todayScore(u) > 0)
                .sorted(Comparator.comparingLong(u -> -todayScore(u) * 1000000 - totalScore(u))).map(this::star)));
        on("GET", "/v1/group/search", true, r -> {
            searched("GROUP", r.query.get("name"));
            return groups.values().stream().filter(g -> has(g.name, r.query.get("name"))).map(g -> group(g, r.me)).collect(Collectors.toList());
        });
        on("GET", "/v1/group/list", true, r -> page(r, groups.values().stream().map(g -> group(g, r.me))));
        on("GET", "/v1/group/myList", true, r -> {
            long uid = Long.parseLong(r.queryOr("userId", String.valueOf(r.me.id)));
            return page(r, groups.values().stream().filter(g -> g.followers.contains(uid)).map(g -> group(g, r.me)));
        });
        on("GET", "/v1/group/scopelist", true, r -> {
            StoredGroup g = found(groups.get(r.query.get("groupId")));
            Comparator<StoredScope> order = "new".equals(r.query.get("type")) ? Comparator.comparingLong(s -> -g.scopes.get(s.id))
                    : Comparator.comparingInt(s -> -(s.favs.size() * 10 + s.hearts.size() * 10 + s.views));
            return g.scopes.keySet().stream().map(scopes::get).filter(s -> s != null && sees(s, r.me)).sorted(order).map(s -> info(s, r.me)).collect(Collectors.toList());
        });
        on("POST", "/v1/group/follow", true, r -> { found(groups.get(r.param("groupId"))).followers.add(r.me.id); return ok(); });
        on("POST", "/v1/group/unfollow", true, r -> { found(groups.get(r.param("groupId"))).followers.remove(r.me.id); return ok(); });
        on("POST", "/v1/group/scopeSave", true, r -> {
            StoredGroup g = found(groups.get(r.param("groupId")));
            StoredScope s = found(scopes.get(Long.parseLong(r.param("scopeId"))));
            allow(member(s, r.me));
            g.scopes.put(s.id, now());
            g.updated = now();
            s.data.put("groupName", g.name);
            return ok();
        });
        on("GET", "/v1/topics/history", true, r -> page(r, topics.keySet().stream().map(t -> topicView(t, r.me)).filter(t -> !((List<?>) t.get("scopes")).isEmpty())
                .sorted(Comparator.comparingLong(t -> -num(t.get("creationTime"))))
                .map(t -> mapOf("id", t.get("id"), "caption", t.get("caption"), "description", t.get("description"), "coverImage", t.get("coverImage"),
                        "creationTime", t.get("creationTime"), "viewCount", t.get("viewCount")))));
        on("GET", "/v1/features/itemList", true, r -> featured(Long.parseLong(r.queryOr("featureId", "0"))).stream().map(s -> info(s, r.me)).collect(Collectors.toList()));
        on("GET", "/v1/features/60/plus", true, r -> {
            List<Map<String, Object>> live = featureInfos(featured(60), r.me);
            List<Map<String, Object>> old = featureInfos(open(r.me).filter(s -> s.data.get("endTime") != null && num(s.data.get("endTime")) < now())
                    .sorted(Comparator.comparingLong(s -> -num(s.data.get("endTime")))).limit(20).collect(Collectors.toList()), r.me);
            return mapOf("id", 60, "sequence", 0, "key", "live", "label", "live", "featureType", "LIVESCOPE", "enabled", true, "live", live, "oldLive", old);
        });
        on("POST", "/v1/users/followlasttime", true, r -> { r.me.followTime = now(); return ok(); });
        on("POST", "/activity/updateatlas", true, r -> {
            Map<String, String> a = new LinkedHashMap<>(r.query);
            a.put("userId", String.valueOf(r.me.id));
            a.put("time", String.valueOf(now()));
            activities.put(found(r.query.get("scopeid")), a);
            return ok();
        });
        on("GET", "/activity/deleteatlas", true, r -> {
            Map<String, String> a = activities.get(r.query.get("scopeid"));
            allow(a == null || a.get("userId").equals(String.valueOf(r.me.id)));
            activities.remove(r.query.get("scopeid"));
            return ok();
        });
        on("POST", "/feedback/add", true, r -> {
            Map<String, Object> f = new LinkedHashMap<>(r.query);
            f.put("userId", r.me.id);
            f.put("time", now());
            feedback.add(f);
            return ok();
        });
        // a dynamic data file names the stand-in's own address as {base}
        on("GET", "/dynamic_data", false, r -> JSON.readValue(new String(fetch("dynamic_data/" + found(r.query.get("name")).replaceAll("[^\\w]", "") + ".json"),
                StandardCharsets.UTF_8).replace("{base}", r.base), Object.class));

        // the pages that the app's WebViews load: a picture-text article's body and a user's star tree
        on("GET", "/custom-link.html", false, r -> {
            StoredScope s = found(scopes.get(Long.parseLong(found(r.query.get("id")))));
            StringBuilder b = new StringBuilder("<h1>" + esc(s.data.get("caption")) + "</h1>");
            List<Object> list = new ArrayList<>(s.data.get("imageList") instanceof List ? (List<Object>) s.data.get("imageList") : Collections.emptyList());
            list.sort(Comparator.comparingLong(t -> t instanceof Map ? num(((Map<String, Object>) t).get("sequence")) : 0));
            items(r, list).forEach(o -> {
                Object md = o.get("retina") != null ? o.get("retina") : o.get("thumbnail");
                if (md != null) b.append("<p><img src=\"").append(esc(((Map<String, Object>) md).get("url"))).append("\"></p>");
                if (o.get("text") instanceof Map) b.append("<p>").append(esc(((Map<String, Object>) o.get("text")).get("text"))).append("</p>");
            });
            return html(str(s.data.get("caption")), b);
        });
        on("GET", "/water.html", false, r -> {
            StoredUser u = found(users.get(Long.parseLong(found(r.query.get("id")))));
            return html(u.name, new StringBuilder("<h1>" + esc(u.name) + "</h1><p>stars: " + totalScore(u) + "</p><p>today: " + todayScore(u)
                    + "</p><p>days signed in a row: " + signInfo(u).get("days") + "</p>"));
        });
    }

    static byte[] html(String title, StringBuilder body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static double num0(Object o) { return o == null ? 0 : Double.parseDouble(o.toString()); }

    @SuppressWarnings("unchecked")
    List<String> tags(StoredMedia x) {
        List<String> l = new ArrayList<>();
        for (Object t : x.data.get("tags") instanceof List ? (List<Object>) x.data.get("tags") : Collections.emptyList())
            if (t instanceof Map && ((Map<String, Object>) t).get("text") != null) l.add(str(((Map<String, Object>) t).get("text")));
        return l;
    }

    Map<String, Object> upload(StoredScope s) { return mapOf("id", s.id, "caption", s.data.get("caption"), "coverImage", cover(s), "shareType", s.data.get("shareType")); }

    List<Map<String, Object>> featureInfos(List<StoredScope> l, StoredUser v) {
        return l.stream().map(s -> mapOf("id", s.id, "label", s.data.get("caption"), "key", String.valueOf(s.id), "imagePath", cover(s), "showType", s.data.get("showType"),
                "creationTime", s.time, "startTime", num(s.data.get("startTime")), "endTime", num(s.data.get("endTime")), "description", s.data.get("description"),
                "featureItemType", "SCOPE", "owner", users.get(s.owner).name, "featureName", "live", "featureType", "LIVESCOPE", "sequence", 0,
                "location", s.data.get("location") instanceof Map ? str(((Map<?, ?>) s.data.get("location")).get("address")) : null,
                "attachImages", attach(s), "stats", stats(s, v))).collect(Collectors.toList());
    }

    Map<String, Object> newsItem(Map<String, Object> n, StoredUser v) {
        Map<String, Object> o = new LinkedHashMap<>(n);
        Set<Long> read = newsRead.getOrDefault(num(n.get("id")), Collections.emptySet());
        o.put("counts", mapOf("readCount", read.size(), "deliveryCount", users.size(), "read", read.contains(v.id)));
        return o;
    }

    StoredComment newComment(Req r, long target, boolean onScope) {
        StoredComment c = new StoredComment();
        c.id = id(); c.target = target; c.onScope = onScope; c.user = r.me.id; c.text = found(r.param("text"));
        Object to = r.body.get("replyToCommentId");
        c.replyTo = to != null && comments.containsKey(num(to)) ? num(to) : null;
        comments.put(c.id, c);
        return c;
    }

    Object deleteComment(Req r, long targetOwner) {
        StoredComment c = found(comments.get(r.id(2)));
        allow(c.target == r.id(1) && (c.user == r.me.id || targetOwner == r.me.id));
        comments.remove(c.id);
        return null;
    }

    /** Crops the cover media's stored bytes to the rectangle asked for and keeps the result as a new file. */
    String crop(Req r, StoredMedia x) throws IOException {
        Object main = x.data.get("retina") instanceof Map ? x.data.get("retina") : x.data.get("thumbnail");
        String url = main instanceof Map ? str(((Map<?, ?>) main).get("url")) : str(x.data.get("url"));
        byte[] src = url != null && url.startsWith(r.base + "/") ? files.get(url.substring(r.base.length() + 1)) : null;
        BufferedImage im = src == null ? null : ImageIO.read(new ByteArrayInputStream(src));
        if (im == null) return url;
        int cx = (int) Math.max(0, Math.min(num(r.body.get("x")), im.getWidth() - 1)), cy = (int) Math.max(0, Math.min(num(r.body.get("y")), im.getHeight() - 1));
        int w = (int) Math.min(num(r.body.get("w")) <= 0 ? im.getWidth() : num(r.body.get("w")), im.getWidth() - cx);
        int h = (int) Math.min(num(r.body.get("h")) <= 0 ? im.getHeight() : num(r.body.get("h")), im.getHeight() - cy);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(im.getSubimage(cx, cy, w, h), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", bytes);
        String key = "cover/" + x.id + "-" + id() + ".jpeg";
        files.put(key, bytes.toByteArray());
        return r.base + "/" + key;
    }
}
