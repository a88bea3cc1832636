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

    interface H { Object h(Req r) throws Exception; }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    static class Req {
        HttpExchange ex; String[] g; U me; String base; int status = 200;
        final Map<String, String> q = new HashMap<>();
        Map<String, Object> b = new LinkedHashMap<>();
        String q(String k, String d) { String v = q.get(k); return v == null || v.isEmpty() ? d : v; }
        long id(int i) { return Long.parseLong(g[i]); }
        String s(String k) { Object v = b.containsKey(k) ? b.get(k) : q.get(k); return v == null ? null : v.toString(); }
    }

    static class U { long id, created = now(), followTime; String name, email, phone, password, avatar, signature, deviceToken, resetCode; Object settings;
        final Set<Long> follows = new LinkedHashSet<>(); final Map<String, String> accounts = new LinkedHashMap<>(); }
    static class M { long id, owner, time = now(); Map<String, Object> d; int views;
        final List<Long> scopes = new ArrayList<>(); final Set<Long> likes = new LinkedHashSet<>(), rescopers = new LinkedHashSet<>(); }
    static class S { long id, owner, time = now(), updated = time; Map<String, Object> d; Object template; int views;
        final Map<Long, String> members = new LinkedHashMap<>(); final Set<Long> favs = new LinkedHashSet<>(), hearts = new LinkedHashSet<>(), hidden = new HashSet<>();
        final List<Long> media = new ArrayList<>(); }
    static class C { long id, target, user, time = now(); boolean onScope; Long replyTo; String text; }
    static class N { long id, to, from, time = now(); Long target, commentId; String type, targetType, targetName, icon, data, role; boolean read; }
    static class G { String id, name, mark, profile; long created = now(), updated = created;
        final Set<Long> followers = new LinkedHashSet<>(); final Map<Long, Long> scopes = new LinkedHashMap<>(); }

    final AtomicLong ids = new AtomicLong(1000);
    final Map<Long, U> users = new LinkedHashMap<>();
    final Map<Long, M> media = new LinkedHashMap<>();
    final Map<Long, S> scopes = new LinkedHashMap<>();
    final Map<Long, C> comments = new LinkedHashMap<>();
    final Map<Long, N> notes = new LinkedHashMap<>();
    final Map<String, G> groups = new LinkedHashMap<>();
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
            G x = new G(); x.id = str(g.get("id")); x.name = str(g.get("name")); x.mark = str(g.get("mark")); x.profile = str(g.get("profile"));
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

    void on(String method, String path, boolean auth, H h) {
        routes.add(new Object[]{method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), auth, h});
    }

    @SuppressWarnings("unchecked")
    void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/"), method = ex.getRequestMethod();
        parse(ex.getRequestURI().getRawQuery(), r.q);
        byte[] in = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        boolean plain = path.startsWith("/v1/") || path.startsWith("/activity/") || path.equals("/feedback/add") || path.equals("/dynamic_data");
        Object out = null;
        try {
            if (in.length > 0 && type.contains("json")) {
                Object o = JSON.readValue(in, Object.class);
                if (o instanceof Map) r.b = (Map<String, Object>) o;
            } else if (in.length > 0 && type.contains("form") && !path.startsWith("/upload/")) parse(new String(in, StandardCharsets.UTF_8), r.q);
            boolean found = false;
            for (Object[] rt : routes) {
                Matcher mt = ((Pattern) rt[1]).matcher(path);
                if (!rt[0].equals(method) || !mt.matches()) continue;
                r.g = new String[mt.groupCount() + 1];
                for (int i = 0; i <= mt.groupCount(); i++) r.g[i] = URLDecoder.decode(mt.group(i), "UTF-8");
                if ((Boolean) rt[2]) r.me = auth(ex);
                out = ((H) rt[3]).h(r);
                found = true;
                break;
            }
            if (!found && method.equals("POST") && path.startsWith("/upload/")) out = upload(r, URLDecoder.decode(path.substring(8), "UTF-8"), in);
            else if (!found && method.equals("POST") && path.equals("/v1/similar/search")) out = similar(r, in);
            else if (!found && (method.equals("GET") || method.equals("HEAD"))) out = fetch(path.substring(1));
            else if (!found) throw new Fail(404, "NOT_FOUND");
        } catch (Fail f) {
            r.status = f.status;
            out = plain ? f.getMessage().getBytes(StandardCharsets.UTF_8) : m("result", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 400;
            out = plain ? String.valueOf(e).getBytes(StandardCharsets.UTF_8) : m("result", "BAD_REQUEST");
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

    U auth(HttpExchange ex) {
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
        if (h == null || !upTokens.containsKey(h.replace("UpToken ", "").trim())) throw new Fail(401, "BAD_UPLOAD_TOKEN");
        files.put(key, bytes);
        return m("key", key, "hash", Integer.toHexString(Arrays.hashCode(bytes)));
    }

    /** NetworkRequest's similar search: the products (public photos with a shop link) whose stored pictures look most like the posted JPEG, best first. */
    List<Map<String, Object>> similar(Req r, byte[] jpeg) throws IOException {
        int[] want = look(jpeg);
        if (want == null) throw new Fail(400, "NOT_AN_IMAGE");
        Map<M, Integer> far = new HashMap<>();
        for (M x : media.values()) {
            String f = Stream.of(x.d.get("retina"), x.d.get("thumbnail")).map(md -> md instanceof Map ? str(((Map<?, ?>) md).get("fileName")) : null)
                    .filter(n -> n != null && n.startsWith("public/") && files.containsKey(n.substring(7))).findFirst().orElse(null);
            int[] got = f != null && x.d.get("sourceMediaLink") != null && x.scopes.stream().map(scopes::get).anyMatch(sc -> sc != null && "PUBLIC".equals(sc.d.get("shareType")))
                    ? look(files.get(f.substring(7))) : null;
            if (got != null) far.put(x, IntStream.range(0, 48).map(i -> Math.abs(want[i] - got[i])).sum());
        }
        return far.keySet().stream().sorted(Comparator.comparingInt(far::get)).limit(20).map(x -> m("id", x.id, "mediaId", x.id,
                "caption", x.d.get("caption"), "source", x.d.get("sourceMediaLink"), "url", x.d.get("url"), "price", "")).collect(Collectors.toList());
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

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> ok() { return m("result", "OK"); }
    static Map<String, Object> list(Object data) { return m("data", data); }

    static <T> List<T> page(Req r, Stream<T> all) {
        int p = Integer.parseInt(r.q("page", "0")), s = Integer.parseInt(r.q("size", r.q("pageSize", "20")));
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
        return m("USER", top("USER"), "PEOPLE", top("USER"), "GROUP", top("GROUP"), "TOPIC", top("TOPIC"), "SCOPE", top("SCOPE"), "IMAGE", top("IMAGE"));
    }

    // ---- tokens and accounts

    Map<String, Object> grant(U u) {
        String a = UUID.randomUUID().toString(), f = UUID.randomUUID().toString();
        access.put(a, new long[]{u.id, now() + TOKEN_SECONDS * 1000});
        refresh.put(f, new Object[]{u.id, a});
        return m("result", "OK", "id", u.id, "token", m("access_token", a, "token_type", "bearer", "scope", "read write", "refresh_token", f,
                "expires_in", TOKEN_SECONDS), "username", u.email != null ? u.email : u.phone);
    }

    U byName(String username) {
        return users.values().stream().filter(u -> username != null && (username.equalsIgnoreCase(u.email) || username.equals(u.phone)
                || u.phone != null && u.phone.endsWith(")" + username))).findFirst().orElse(null);
    }

    U newUser(String name, String email, String phone, String password) {
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "NAME_REQUIRED");
        U u = new U();
        u.id = id(); u.name = name.trim(); u.email = email; u.phone = phone; u.password = password;
        users.put(u.id, u);
        return u;
    }

    Object signup(Req r, boolean phone) {
        String account = r.s(phone ? "phone" : "email");
        if (account == null || r.s("password") == null) throw new Fail(400, "BAD_REQUEST");
        if (byName(account) != null) throw new Fail(409, phone ? "PHONE_USED" : "EMAIL_USED");
        if (phone) smsChecked(r);
        return grant(phone ? newUser(r.s("name"), null, account, r.s("password")) : newUser(r.s("name"), account, null, r.s("password")));
    }

    Object tokenSignup(Req r) {
        String key = r.s("provider") + ":" + found(r.s("providerId"));
        U u = users.values().stream().filter(x -> key.equals(x.accounts.get(r.s("provider")))).findFirst().orElse(null);
        if (u == null) {
            String email = r.s("email") != null && byName(r.s("email")) == null ? r.s("email") : null;
            u = newUser(r.s("name") != null ? r.s("name") : r.s("provider") + " user", email, null, null);
            u.accounts.put(r.s("provider"), key);
        }
        return grant(u);
    }

    void smsChecked(Req r) {
        if (r.s("code") == null || !r.s("code").equals(smsCodes.get(r.s("phone")))) throw new Fail(400, "WRONG_CODE");
        smsCodes.remove(r.s("phone"));
    }

    Object refreshed(Req r) {
        Object[] old = refresh.remove(r.s("refresh_token"));
        if (old == null) throw new Fail(401, "INVALID_TOKEN");
        access.remove((String) old[1]);
        return grant(users.get((Long) old[0]));
    }

    // ---- views

    Map<String, Object> item(U u, U v) {
        return m("id", u.id, "name", u.name, "avatar", u.avatar, "signature", u.signature, "followed", v != null && v.follows.contains(u.id));
    }

    Map<String, Object> follow(U u, U v) {
        Map<String, Object> o = item(u, v);
        o.put("following", v != null && v.follows.contains(u.id));
        return o;
    }

    Stream<U> followers(U u) { return users.values().stream().filter(x -> x.follows.contains(u.id)); }

    long todayScore(U u) {
        return signs.getOrDefault(u.id, Collections.emptyList()).stream().filter(s -> s[0] == day(now())).mapToLong(s -> s[1]).sum();
    }

    long totalScore(U u) { return signs.getOrDefault(u.id, Collections.emptyList()).stream().mapToLong(s -> s[1]).sum(); }

    static long day(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c.getTimeInMillis(); }

    Map<String, Object> user(U u, U v) {
        Map<String, Object> o = item(u, v);
        Predicate<S> mixed = s -> "MIXED".equals(s.d.get("contentType"));
        List<S> favs = scopes.values().stream().filter(s -> s.favs.contains(u.id)).collect(Collectors.toList());
        List<S> own = scopes.values().stream().filter(s -> s.owner == u.id).collect(Collectors.toList());
        o.put("stats", m("numOfBookmarks", favs.size(), "numOfFollowers", followers(u).count(), "numOfFollowings", u.follows.size(),
                "numOfPubEvents", 0, "numOfTotalEvents", 0, "numOfMedia", media.values().stream().filter(x -> x.owner == u.id).count(),
                "numOfMixedBookmarks", favs.stream().filter(mixed).count(), "numOfScopeBookmarks", favs.stream().filter(mixed.negate()).count(),
                "numOfScopes", own.stream().filter(mixed.negate()).count(), "numOfMixed", own.stream().filter(mixed).count()));
        if (u == v) {
            o.put("username", u.email != null ? u.email : u.phone);
            o.put("email", u.email);
            o.put("phone", u.phone == null ? null : m("country", u.phone.replaceAll("\\((\\d*)\\).*", "$1"), "phoneNumber", u.phone.replaceAll("\\(\\d*\\)", "")));
            o.put("settings", u.settings);
            o.put("todaySignScore", todayScore(u));
        }
        return o;
    }

    Map<String, Object> owner(long id) { U u = users.get(id); return m("id", String.valueOf(u.id), "name", u.name, "avatar", u.avatar); }

    List<C> commentsOf(long target, boolean onScope) {
        List<C> l = comments.values().stream().filter(c -> c.target == target && c.onScope == onScope).collect(Collectors.toList());
        Collections.reverse(l);
        return l;
    }

    Map<String, Object> comment(C c) {
        C to = c.replyTo == null ? null : comments.get(c.replyTo);
        Map<String, Object> o = m("id", c.id, "text", c.text, "commentTime", c.time, "user", item(users.get(c.user), null));
        if (to != null) { o.put("replyToUser", item(users.get(to.user), null)); o.put("replyToCommentId", to.id); }
        return o;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> thumb(M x) {
        Object t = x.d.get("thumbnail") != null ? x.d.get("thumbnail") : x.d.get("retina");
        return t instanceof Map ? (Map<String, Object>) t : m();
    }

    Map<String, Object> img(M x, U v) {
        Map<String, Object> o = new LinkedHashMap<>(x.d);
        List<C> cs = commentsOf(x.id, false);
        o.put("id", x.id);
        o.put("owner", item(users.get(x.owner), v));
        o.put("uploadTime", x.time);
        o.put("scopes", x.scopes.stream().map(scopes::get).filter(Objects::nonNull).map(this::base).collect(Collectors.toList()));
        o.put("stats", m("likeCount", x.likes.size(), "liked", v != null && x.likes.contains(v.id), "commentCount", cs.size(),
                "rescopeCount", x.rescopers.size(), "viewCount", x.views, "recentComments", cs.stream().limit(3).map(this::comment).collect(Collectors.toList())));
        return o;
    }

    String cover(S s) {
        String c = str(s.d.get("coverImage"));
        return c != null || s.media.isEmpty() ? c : str(thumb(media.get(s.media.get(s.media.size() - 1))).get("url"));
    }

    Map<String, Object> base(S s) {
        return m("id", s.id, "caption", s.d.get("caption"), "coverImage", cover(s), "shareType", s.d.get("shareType"), "sourceType", s.d.get("sourceType"),
                "contentType", s.d.get("contentType"));
    }

    Map<String, Object> stats(S s, U v) {
        return m("scopeId", s.id, "likeCount", s.favs.size(), "liked", v != null && s.favs.contains(v.id), "commentCount", commentsOf(s.id, true).size(),
                "shareCount", 0, "viewCount", s.views, "mediaCount", shown(s).count(), "heartCount", s.hearts.size(), "hearted", v != null && s.hearts.contains(v.id));
    }

    List<Map<String, Object>> attach(S s) {
        return shown(s).limit(3).map(x -> m("tImgUrl", thumb(x).get("url"), "tWidth", num(thumb(x).get("width")), "tHeight", num(thumb(x).get("height"))))
                .collect(Collectors.toList());
    }

    Map<String, Object> scope(S s, U v) {
        Map<String, Object> o = new LinkedHashMap<>(s.d);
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

    Map<String, Object> info(S s, U v) {
        return m("id", s.id, "caption", s.d.get("caption"), "creationTime", s.time, "description", s.d.get("description"), "owner", owner(s.owner),
                "coverImage", cover(s), "sourceType", s.d.get("sourceType"), "contentType", s.d.get("contentType"), "showType", s.d.get("showType"),
                "stats", stats(s, v), "shareType", s.d.get("shareType"), "attachImages", attach(s), "h5Url", s.d.get("h5Url"));
    }

    String role(S s, U v) { return v != null && v.id == s.owner ? "OWN" : v != null && s.members.containsKey(v.id) ? s.members.get(v.id) : "VIEW"; }

    boolean member(S s, U v) { return v != null && (v.id == s.owner || s.members.containsKey(v.id)); }

    boolean sees(S s, U v) { return !"PRIVATE".equals(s.d.get("shareType")) || member(s, v); }

    boolean sees(M x, U v) { return x.owner == v.id || x.scopes.isEmpty() || x.scopes.stream().map(scopes::get).anyMatch(s -> s != null && sees(s, v)); }

    boolean mayAdd(S s, U v) {
        Object t = s.d.get("sourceType");
        return member(s, v) || "ALL".equals(t) || "OPEN".equals(t) || "USER".equals(t) && users.get(s.owner).follows.contains(v.id);
    }

    Stream<M> shown(S s) {
        List<Long> l = new ArrayList<>(s.media);
        Collections.reverse(l);
        return l.stream().filter(i -> !s.hidden.contains(i)).map(media::get).filter(Objects::nonNull);
    }

    Stream<N> invites(S s) { return notes.values().stream().filter(n -> "SCOPE_INVITATION".equals(n.type) && n.target == s.id); }

    Map<String, Object> memberItem(U u, U v, String role, String status, Long inv) {
        Map<String, Object> o = item(u, v);
        o.put("scopeRole", role); o.put("status", status); o.put("invitationId", inv);
        return o;
    }

    Stream<Map<String, Object>> members(S s, U v) {
        return Stream.concat(Stream.concat(Stream.of(memberItem(users.get(s.owner), v, "OWN", "ADDED", null)),
                s.members.entrySet().stream().map(e -> memberItem(users.get(e.getKey()), v, e.getValue(), "ADDED", null))),
                invites(s).map(n -> memberItem(users.get(n.to), v, n.role, "REQUESTED", n.id)));
    }

    N note(long to, U from, String type, Long target, String targetType, String targetName, String icon, String data) {
        if (to == from.id) return null;
        N n = new N();
        n.id = id(); n.to = to; n.from = from.id; n.type = type; n.target = target; n.targetType = targetType; n.targetName = targetName; n.icon = icon; n.data = data;
        notes.put(n.id, n);
        return n;
    }

    N note(long to, U from, String type, M x, String data) { return note(to, from, type, x.id, "MEDIA", str(x.d.get("caption")), str(thumb(x).get("url")), data); }

    N note(long to, U from, String type, S s, String data) { return note(to, from, type, s.id, "MIXED".equals(s.d.get("contentType")) ? "MIXED" : "SCOPE", str(s.d.get("caption")), cover(s), data); }

    Map<String, Object> noteItem(N n, U v) {
        U from = users.get(n.from);
        return m("id", n.id, "type", n.type, "creationTime", n.time, "sender", item(from, v), "receiverId", n.to, "data", n.data, "comment", n.data,
                "ownerName", users.get(targetOwner(n)).name, "target", n.target == null ? null : m("targetId", n.target, "targetName", n.targetName, "type", n.targetType, "icon", n.icon),
                "commentData", n.commentId == null ? null : m("commentId", n.commentId));
    }

    long targetOwner(N n) {
        M x = "MEDIA".equals(n.targetType) ? media.get(n.target) : null;
        S s = n.target != null && !"MEDIA".equals(n.targetType) ? scopes.get(n.target) : null;
        return x != null ? x.owner : s != null ? s.owner : n.to;
    }

    Map<String, Object> feature(long id, String label, String type, List<S> items, U v) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (S s : items) {
            Map<String, Object> o = m("id", s.id, "featureItemType", "MIXED".equals(s.d.get("contentType")) ? "MIXED" : "SCOPE", "key", String.valueOf(s.id),
                    "label", s.d.get("caption"), "imagePath", cover(s), "sequence", l.size(), "startTime", s.d.get("startTime"), "endTime", s.d.get("endTime"),
                    "owner", owner(s.owner), "stats", stats(s, v), "attachImages", attach(s), "description", s.d.get("description"), "h5Url", s.d.get("h5Url"));
            Object loc = s.d.get("location");
            o.put("location", loc instanceof Map ? str(((Map<?, ?>) loc).get("address")) : null);
            l.add(o);
        }
        return m("id", id, "label", label, "featureType", type, "itemList", l);
    }

    Stream<S> open(U v) { return scopes.values().stream().filter(s -> sees(s, v)); }

    List<S> featured(long id) {
        Comparator<S> byFavs = Comparator.comparingInt(s -> -(s.favs.size() * 10 + s.hearts.size() * 10 + s.views));
        Predicate<S> mixed = s -> "MIXED".equals(s.d.get("contentType"));
        Predicate<S> live = s -> s.d.get("startTime") != null && num(s.d.get("startTime")) <= now() && (s.d.get("endTime") == null || num(s.d.get("endTime")) >= now());
        Stream<S> pub = scopes.values().stream().filter(s -> "PUBLIC".equals(s.d.get("shareType")));
        Stream<S> l = id == 1 ? pub.filter(mixed.negate()).sorted(byFavs) : id == 2 ? pub.filter(mixed).sorted(Comparator.comparingLong(s -> -s.updated))
                : id == 60 ? pub.filter(live) : Stream.empty();
        return l.limit(20).collect(Collectors.toList());
    }

    long topic(String tag) { return topics.computeIfAbsent(tag, t -> id()); }

    Map<String, Object> topicView(String tag, U v) {
        List<S> l = open(v).filter(s -> tag.equals(s.d.get("tag"))).sorted(Comparator.comparingInt(s -> -s.views)).collect(Collectors.toList());
        return m("id", topics.get(tag), "caption", tag, "description", l.size() + " albums", "owner", l.isEmpty() ? null : owner(l.get(0).owner),
                "coverImage", l.isEmpty() ? null : cover(l.get(0)), "viewCount", l.stream().mapToInt(s -> s.views).sum(),
                "creationTime", l.stream().mapToLong(s -> s.time).min().orElse(0), "scopes", l.stream().map(s -> m("id", s.id, "caption", s.d.get("caption"),
                        "coverImage", cover(s), "description", s.d.get("description"), "showType", s.d.get("showType"), "contentType", s.d.get("contentType"),
                        "owner", owner(s.owner), "mediaCount", shown(s).count(), "viewCount", s.views)).collect(Collectors.toList()));
    }

    Map<String, Object> group(G g, U v) {
        return m("id", g.id, "name", g.name, "mark", g.mark, "profile", g.profile, "followStatus", g.followers.contains(v.id) ? "1" : "0",
                "followNum", g.followers.size(), "scopeNum", g.scopes.size(), "updateTime", g.updated, "createTime", g.created);
    }

    Map<String, Object> star(U u) {
        return m("id", String.valueOf(u.id), "score", totalScore(u), "userName", u.email != null ? u.email : u.phone, "headImg", u.avatar, "name", u.name,
                "validFlag", "1", "todayScore", todayScore(u), "createTime", u.created, "updateTime", now());
    }

    Map<String, Object> signInfo(U u) {
        List<long[]> l = signs.getOrDefault(u.id, Collections.emptyList());
        long[] last = l.isEmpty() ? null : l.get(l.size() - 1);
        boolean current = last != null && last[0] >= day(now()) - DAY;
        return m("id", u.id, "userId", String.valueOf(u.id), "signUuid", last == null ? null : u.id + "-" + last[0], "signSeriesStart", current ? last[0] - (last[2] - 1) * DAY : 0,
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

    void link(M x, S s) {
        if (!x.scopes.contains(s.id)) x.scopes.add(s.id);
        if (!s.media.contains(x.id)) s.media.add(x.id);
        s.updated = now();
    }

    void unlink(M x, S s) { x.scopes.remove(s.id); s.media.remove(x.id); s.hidden.remove(x.id); }

    /** Gives each item of an article (its imageList) that has none an id, by which an edit names the items it keeps. */
    @SuppressWarnings("unchecked")
    void itemIds(S s) {
        if (s.d.get("imageList") instanceof List)
            for (Object t : (List<Object>) s.d.get("imageList"))
                if (t instanceof Map && ((Map<String, Object>) t).get("id") == null) ((Map<String, Object>) t).put("id", id());
    }

    /** An article's items as the images of its scope: each item's picture (thumbnail, retina) with its text. */
    @SuppressWarnings("unchecked")
    Stream<Map<String, Object>> items(Req r, S s) {
        return items(r, s.d.get("imageList") instanceof List ? (List<Object>) s.d.get("imageList") : new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    Stream<Map<String, Object>> items(Req r, List<Object> l) {
        return l.stream().filter(t -> t instanceof Map).map(t -> {
            Map<String, Object> item = (Map<String, Object>) t;
            Map<String, Object> image = item.get("image") instanceof Map ? (Map<String, Object>) item.get("image") : m();
            Map<String, Object> o = m("id", item.get("id"), "mediaType", image.get("mediaType"), "shotTime", image.get("shotTime"),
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
    S createScope(Req r) {
        S s = new S();
        s.id = id(); s.owner = r.me.id; s.d = keep(r.b);
        itemIds(s);
        s.d.putIfAbsent("shareType", "PUBLIC");
        s.d.putIfAbsent("sourceType", "MEMBER");
        s.d.putIfAbsent("contentType", "PHOTO");
        if (s.d.get("shareType") == null) s.d.put("shareType", "PUBLIC");
        if (s.d.get("sourceType") == null) s.d.put("sourceType", "MEMBER");
        if (s.d.get("contentType") == null) s.d.put("contentType", "PHOTO");
        s.template = r.b.get("template") != null ? r.b.get("template") : templates.isEmpty() ? null : templates.get(0);
        if (s.d.get("tag") != null) topic(str(s.d.get("tag")));
        scopes.put(s.id, s);
        return s;
    }

    // ---- routes

    @SuppressWarnings("unchecked")
    void routes() {
        // sign-in tokens (SignupUtil)
        on("POST", "/auth/login", false, r -> {
            U u = byName(r.s("username"));
            if (u == null || u.password == null || !u.password.equals(r.s("password"))) throw new Fail(401, "BAD_CREDENTIALS");
            return grant(u);
        });
        on("POST", "/auth/refresh", false, this::refreshed);
        on("POST", "/auth/signup", false, r -> signup(r, false));
        on("POST", "/auth/signup/phone", false, r -> signup(r, true));
        on("POST", "/auth/signup/token", false, this::tokenSignup);
        on("POST", "/auth/password/reset", false, r -> {
            U u = byName(r.s("email"));
            if (u == null || u.email == null) throw new Fail(404, "EMAIL_NOT_FOUND");
            u.resetCode = UUID.randomUUID().toString();
            System.out.println("password reset code for " + u.email + ": " + u.resetCode);
            return ok();
        });
        on("POST", "/sms/codes", false, r -> { smsCodes.put("(" + r.s("country") + ")" + r.s("phone"), r.s("code")); return ok(); }); // from the SMS service
        on("POST", "/auth/password/reset/phone", false, r -> {
            U u = byName(r.s("phone"));
            if (u == null || u.phone == null) throw new Fail(404, "PHONE_NOT_REGISTERED");
            smsChecked(r);
            u.password = found(r.s("password"));
            return grant(u);
        });

        // WeChat's sign-in server (WXEntryActivity): the auth code that the WeChat app hands over names its user, "openid:nonce"
        on("POST", "/sns/oauth2/access_token", false, r -> {
            String code = r.s("code");
            if (code == null || !code.contains(":") || !"authorization_code".equals(r.s("grant_type"))) return m("errcode", 40029, "errmsg", "invalid code");
            String token = UUID.randomUUID().toString();
            weChat.put(token, code.substring(0, code.indexOf(':')));
            return m("access_token", token, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(), "openid", weChat.get(token), "scope", "snsapi_userinfo");
        });
        on("POST", "/sns/userinfo", false, r -> {
            String openid = weChat.get(String.valueOf(r.s("access_token")));
            if (openid == null || !openid.equals(r.s("openid"))) return m("errcode", 40001, "errmsg", "invalid credential");
            return m("openid", openid, "nickname", openid);
        });

        // users
        on("GET", "/users/me", true, r -> user(r.me, r.me));
        on("DELETE", "/users/me/logout", true, r -> {
            access.remove(r.ex.getRequestHeaders().getFirst("Authorization").substring(7).trim());
            return null;
        });
        on("POST", "/users/me/followings", true, r -> {
            U u = found(users.get(num(r.b.get("id"))));
            if (u != r.me && r.me.follows.add(u.id)) note(u.id, r.me, "FOLLOW", null, null, null, null, null);
            return ok();
        });
        on("DELETE", "/users/me/followings/{id}", true, r -> { r.me.follows.remove(r.id(1)); return null; });
        on("GET", "/users/me/uploadscopes", true, r -> list(page(r, scopes.values().stream().filter(s -> mayAdd(s, r.me))
                .sorted(Comparator.comparingLong(s -> -s.updated)).map(this::base))));
        on("GET", "/users/me/images", true, r -> list(page(r, media.values().stream().filter(x -> x.owner == r.me.id)
                .sorted(Comparator.comparingLong(x -> -x.time)).map(x -> img(x, r.me)))));
        on("PUT", "/users/me/devicetoken", true, r -> { r.me.deviceToken = r.s("deviceToken"); return ok(); });
        on("GET", "/users/me/notifications", true, r -> {
            List<N> l = notes.values().stream().filter(n -> n.to == r.me.id).sorted(Comparator.comparingLong(n -> -n.time)).collect(Collectors.toList());
            List<Map<String, Object>> out = page(r, l.stream().map(n -> noteItem(n, r.me)));
            l.forEach(n -> n.read = true);
            return list(out);
        });
        on("GET", "/users/me/status", true, r -> m("result", "OK", "data", m(
                "new_notice", String.valueOf(notes.values().stream().filter(n -> n.to == r.me.id && !n.read && !"SCOPE_INVITATION".equals(n.type)).count()
                        + news.stream().filter(n -> !newsRead.getOrDefault(num(n.get("id")), Collections.emptySet()).contains(r.me.id)).count()),
                "new_request", String.valueOf(notes.values().stream().filter(n -> n.to == r.me.id && !n.read && "SCOPE_INVITATION".equals(n.type)).count()))));
        on("GET", "/users/me/qiniutoken", true, r -> {
            String pub = UUID.randomUUID().toString(), priv = UUID.randomUUID().toString();
            upTokens.put(pub, r.me.id);
            upTokens.put(priv, r.me.id);
            return m("qiniuPublicToken", pub, "qiniuPrivateToken", priv);
        });
        on("PUT", "/users/me/invitations/{id}", true, r -> {
            N n = found(notes.get(r.id(1)));
            allow(n.to == r.me.id && "SCOPE_INVITATION".equals(n.type));
            notes.remove(n.id);
            S s = scopes.get(n.target);
            boolean yes = "ACCEPT".equals(r.s("response"));
            if (s != null && yes) s.members.put(r.me.id, n.role == null ? "ADMIN" : n.role);
            if (s != null) note(n.from, r.me, yes ? "SCOPE_INVITATION_ACCEPT" : "SCOPE_INVITATION_DECLINE", s, null);
            return null;
        });
        on("PUT", "/users/me/avatar", true, r -> { r.me.avatar = full(r, r.b.get("avatar")); return null; });
        on("PUT", "/users/me/settings", true, r -> { r.me.settings = r.b.get("settings"); return null; });
        on("PUT", "/users/me/name", true, r -> { r.me.name = found(r.s("name")); return null; });
        on("PUT", "/users/me/signature", true, r -> { r.me.signature = r.s("signature"); return null; });
        on("PUT", "/users/me/password", true, r -> {
            if (r.me.password != null && !r.me.password.equals(r.s("oldPassword"))) throw new Fail(403, "BAD_CREDENTIALS");
            r.me.password = found(r.s("password"));
            access.remove(r.ex.getRequestHeaders().getFirst("Authorization").substring(7).trim());
            return grant(r.me);
        });
        on("DELETE", "/users/me/accounts/{provider}", true, r -> { r.me.accounts.remove(r.g[1]); return null; });
        on("GET", "/users", true, r -> {
            String name = twice(r.q.get("nickname"));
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
            M x = new M();
            x.id = id(); x.owner = r.me.id; x.d = keep(r.b);
            mediaUrls(r, x.d);
            media.put(x.id, x);
            for (Object o : r.b.get("scopes") instanceof List ? (List<Object>) r.b.get("scopes") : Collections.emptyList()) {
                S s = scopes.get(num(((Map<String, Object>) o).get("id")));
                if (s != null && mayAdd(s, r.me)) link(x, s);
            }
            for (Object t : x.d.get("tags") instanceof List ? (List<Object>) x.d.get("tags") : Collections.emptyList())
                if (t instanceof Map) topic(str(((Map<String, Object>) t).get("text")));
            r.status = 201;
            return m("result", "OK", "image", img(x, r.me));
        });
        on("GET", "/image/{id}", true, r -> { M x = found(media.get(r.id(1))); allow(sees(x, r.me)); x.views++; return img(x, r.me); });
        on("PUT", "/image/{id}", true, r -> {
            M x = found(media.get(r.id(1)));
            allow(x.owner == r.me.id);
            Map<String, Object> d = keep(r.b);
            d.values().removeIf(Objects::isNull);
            x.d.putAll(d);
            mediaUrls(r, x.d);
            return m("result", "OK", "image", img(x, r.me));
        });
        on("POST", "/image/{id}/likes", true, r -> {
            M x = found(media.get(r.id(1)));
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
            reports.add(m("mediaId", r.id(1), "userId", r.me.id, "reason", r.s("reason"), "time", now()));
            return ok();
        });
        on("POST", "/image/{id}/comments", true, r -> {
            M x = found(media.get(r.id(1)));
            C c = newComment(r, x.id, false);
            N n = note(x.owner, r.me, "COMMENT", x, c.text);
            if (n != null) n.commentId = c.id;
            if (c.replyTo != null && comments.get(c.replyTo).user != x.owner && (n = note(comments.get(c.replyTo).user, r.me, "COMMENT_OTHER", x, c.text)) != null)
                n.commentId = c.id;
            r.status = 201;
            return m("result", "OK", "id", c.id);
        });
        on("DELETE", "/image/{id}/comments/{cid}", true, r -> deleteComment(r, found(media.get(r.id(1))).owner));
        on("GET", "/image/{id}/comments", true, r -> list(page(r, commentsOf(found(media.get(r.id(1))).id, false).stream().map(this::comment))));
        on("GET", "/image", true, r -> {
            String tag = twice(r.q.get("tag"));
            searched("IMAGE", tag);
            long ts = Long.parseLong(r.q("timestamp", String.valueOf(now())));
            Date from = date(r.q.get("time_start")), to = date(r.q.get("time_end"));
            M at = r.q.containsKey("imageid") ? found(media.get(Long.parseLong(r.q.get("imageid")))) : null;
            Object loc = at != null ? at.d.get("location") : null;
            double lat = loc instanceof Map ? num0(((Map<?, ?>) loc).get("latitude")) : Double.parseDouble(r.q("loc_lat", "0")),
                    lon = loc instanceof Map ? num0(((Map<?, ?>) loc).get("longitude")) : Double.parseDouble(r.q("loc_lon", "0")),
                    radius = Double.parseDouble(r.q("radius", "1000"));
            boolean geo = r.q.containsKey("loc_lat") || at != null;
            String exclude = r.q.get("scopeid");
            return list(page(r, media.values().stream().filter(x -> x.time <= ts && sees(x, r.me) && x != at)
                    .filter(x -> tag == null || tags(x).stream().anyMatch(t -> t.equalsIgnoreCase(tag)))
                    .filter(x -> !geo || near(x.d.get("location"), lat, lon, radius))
                    .filter(x -> from == null || num(x.d.get("shotTime") != null ? x.d.get("shotTime") : x.time) >= from.getTime())
                    .filter(x -> to == null || num(x.d.get("shotTime") != null ? x.d.get("shotTime") : x.time) <= to.getTime())
                    .filter(x -> exclude == null || !x.scopes.contains(Long.parseLong(exclude)))
                    .sorted(Comparator.comparingLong(x -> -x.time)).map(x -> img(x, r.me))));
        });

        // scopes
        on("GET", "/scopes", true, r -> {
            U u = found(users.get(Long.parseLong(r.q("userid", "0"))));
            String share = r.q.get("shareType");
            Stream<S> l = "ME".equals(share) ? scopes.values().stream().filter(s -> member(s, u)) : scopes.values().stream().filter(s -> s.owner == u.id);
            Stream<Map<String, Object>> out = l.filter(s -> sees(s, r.me)).filter(s -> share == null || "ME".equals(share) || share.equals(s.d.get("shareType")))
                    .sorted(Comparator.comparingLong(s -> -s.updated)).map(s -> scope(s, r.me));
            return m("data", page(r, out), "pageOwner", m("id", u.id, "name", u.name, "avatar", u.avatar, "signature", u.signature, "role", "USER",
                    "followerCount", followers(u).count(), "followingCount", u.follows.size(),
                    "imageCount", media.values().stream().filter(x -> x.owner == u.id).count(), "favoritedScopeCount", scopes.values().stream().filter(s -> s.favs.contains(u.id)).count()));
        });
        on("GET", "/scope/likes", true, r -> {
            long uid = Long.parseLong(r.q("userid", String.valueOf(r.me.id)));
            return list(page(r, open(r.me).filter(s -> s.favs.contains(uid)).map(s -> scope(s, r.me))));
        });
        on("POST", "/scope/likes", true, r -> {
            S s = found(scopes.get(num(r.b.get("id"))));
            allow(sees(s, r.me));
            if (s.favs.add(r.me.id)) note(s.owner, r.me, "FAVORITE_SCOPE", s, null);
            r.status = 201;
            return m("result", "OK", "scope", scope(s, r.me));
        });
        on("DELETE", "/scope/likes/{id}", true, r -> { found(scopes.get(r.id(1))).favs.remove(r.me.id); return null; });
        on("GET", "/scope/templates", true, r -> list(templates));
        on("GET", "/scope/nearby", true, r -> {
            double lat = Double.parseDouble(r.q("loc_lat", "0")), lon = Double.parseDouble(r.q("loc_lon", "0"));
            List<Map<String, Object>> close = scopes.values().stream().filter(s -> mayAdd(s, r.me) && near(s.d.get("location"), lat, lon,
                    s.d.get("radius") == null ? 1000 : num0(s.d.get("radius")))).map(this::upload).collect(Collectors.toList());
            List<Map<String, Object>> mine = scopes.values().stream().filter(s -> member(s, r.me)).sorted(Comparator.comparingLong(s -> -s.updated))
                    .map(this::upload).filter(s -> !close.contains(s)).collect(Collectors.toList());
            return list(Arrays.asList(close, mine));
        });
        on("GET", "/scope", true, r -> {
            String name = twice(r.q.get("name"));
            searched("SCOPE", name);
            double lat = Double.parseDouble(r.q("loc_lat", "0")), lon = Double.parseDouble(r.q("loc_lon", "0")), radius = Double.parseDouble(r.q("radius", "1000"));
            return list(page(r, open(r.me).filter(s -> name != null ? has(str(s.d.get("caption")), name) : near(s.d.get("location"), lat, lon, radius))
                    .sorted(Comparator.comparingLong(s -> -s.updated)).map(s -> scope(s, r.me))));
        });
        on("POST", "/scope", true, r -> { S s = createScope(r); r.status = 201; return m("result", "OK", "scope", scope(s, r.me)); });
        on("GET", "/scope/{id}", true, r -> { S s = found(scopes.get(r.id(1))); allow(sees(s, r.me)); s.views++; return scope(s, r.me); });
        on("PUT", "/scope/{id}", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            Map<String, Object> d = keep(r.b);
            d.values().removeIf(Objects::isNull);
            s.d.putAll(d);
            s.updated = now();
            if (s.d.get("tag") != null) topic(str(s.d.get("tag")));
            return m("result", "OK", "scope", scope(s, r.me));
        });
        on("DELETE", "/scope/{id}", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(s.owner == r.me.id);
            new ArrayList<>(s.media).forEach(i -> unlink(media.get(i), s));
            scopes.remove(s.id);
            notes.values().removeIf(n -> "SCOPE_INVITATION".equals(n.type) && n.target == s.id);
            groups.values().forEach(g -> g.scopes.remove(s.id));
            return null;
        });
        on("GET", "/scope/{id}/images", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(sees(s, r.me));
            long ts = Long.parseLong(r.q("timestamp", String.valueOf(now())));
            if ("0".equals(r.q("page", "0"))) s.views++;
            return m("data", page(r, "MIXED".equals(s.d.get("contentType")) ? items(r, s)
                    : shown(s).filter(x -> x.time <= ts).map(x -> img(x, r.me))), "scope", scope(s, r.me));
        });
        on("POST", "/scope/{id}/images", true, r -> {
            S s = found(scopes.get(r.id(1)));
            M x = found(media.get(num(r.b.get("id"))));
            allow(mayAdd(s, r.me) && sees(x, r.me));
            link(x, s);
            if (x.owner != r.me.id && x.rescopers.add(r.me.id)) note(x.owner, r.me, "RESCOPE", x, str(s.d.get("caption")));
            return ok();
        });
        on("PUT", "/scope/{id}/images", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            s.d.put("imageList", r.b.get("imageList"));
            itemIds(s);
            s.updated = now();
            return ok();
        });
        on("DELETE", "/scope/{sid}/images/{id}", true, r -> {
            M x = found(media.get(r.id(2)));
            if (r.id(1) == -1) {
                allow(x.owner == r.me.id);
                new ArrayList<>(x.scopes).forEach(i -> unlink(x, scopes.get(i)));
                media.remove(x.id);
            } else {
                S s = found(scopes.get(r.id(1)));
                allow(member(s, r.me) || x.owner == r.me.id);
                unlink(x, s);
            }
            return null;
        });
        on("GET", "/scope/{id}/users", true, r -> {
            S s = found(scopes.get(r.id(1)));
            String name = twice(r.q.get("nickname"));
            if (name == null) return list(page(r, members(s, r.me)));
            Map<Object, Map<String, Object>> known = members(s, r.me).collect(Collectors.toMap(o -> o.get("id"), o -> o));
            return list(page(r, users.values().stream().filter(u -> has(u.name, name))
                    .map(u -> known.containsKey(u.id) ? known.get(u.id) : memberItem(u, r.me, null, null, null))));
        });
        on("POST", "/scope/{id}/invites", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(!"VIEW".equals(role(s, r.me)));
            U u = found(users.get(num(r.b.get("inviteeId"))));
            if (member(s, u)) return ok();
            N old = invites(s).filter(n -> n.to == u.id).findFirst().orElse(null);
            N n = old != null ? old : note(u.id, r.me, "SCOPE_INVITATION", s, null);
            n.role = r.b.get("role") == null ? "ADMIN" : str(r.b.get("role"));
            return m("result", "OK", "id", n.id);
        });
        on("DELETE", "/scope/{id}/invites/{inv}", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(!"VIEW".equals(role(s, r.me)));
            notes.values().removeIf(n -> n.id == r.id(2) && "SCOPE_INVITATION".equals(n.type) && n.target == s.id);
            return null;
        });
        on("DELETE", "/scope/{id}/users/{uid}", true, r -> {
            S s = found(scopes.get(r.id(1)));
            long uid = r.id(2);
            allow(uid == r.me.id || s.owner == r.me.id);
            if (s.members.remove(uid) != null)
                if (uid == r.me.id) note(s.owner, r.me, "SCOPE_ACCESS_QUIT", s, null); else note(uid, r.me, "SCOPE_ACCESS_REMOVE", s, null);
            return null;
        });
        on("POST", "/scope/{id}/hearts", true, r -> {
            S s = found(scopes.get(r.id(1)));
            if (s.hearts.add(r.me.id)) note(s.owner, r.me, "MIXED".equals(s.d.get("contentType")) ? "HEART_MIXED" : "HEART_SCOPE", s, null);
            return ok();
        });
        on("DELETE", "/scope/{id}/hearts", true, r -> { found(scopes.get(r.id(1))).hearts.remove(r.me.id); return null; });
        on("PUT", "/scope/{id}/property", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            s.template = found(templates.stream().filter(t -> num(t.get("id")) == num(r.b.get("value"))).findFirst().orElse(null));
            return ok();
        });
        on("PUT", "/scope/{id}/cover", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            s.d.put("coverImage", crop(r, found(media.get(num(r.b.get("coverImageId"))))));
            s.updated = now();
            return m("result", "OK", "value", s.d.get("coverImage"));
        });
        on("PUT", "/scope/{id}/source", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(s.owner == r.me.id);
            s.d.put("sourceType", found(r.s("sourceType")));
            return ok();
        });
        on("GET", "/scope/{id}/moderates", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(member(s, r.me));
            long ts = Long.parseLong(r.q("timestamp", String.valueOf(now())));
            List<Long> l = new ArrayList<>(s.media);
            Collections.reverse(l);
            return list(page(r, l.stream().map(media::get).filter(x -> x.time <= ts).map(x -> m("id", x.id, "mediaId", x.id, "mediaType", x.d.get("mediaType"),
                    "thumbnail", x.d.get("thumbnail"), "videoLength", num(x.d.get("videoLength")), "curated", !s.hidden.contains(x.id)))));
        });
        on("PUT", "/scope/{id}/moderates/{mid}", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(member(s, r.me) && s.media.contains(r.id(2)));
            if (Boolean.TRUE.equals(r.b.get("curated"))) s.hidden.remove(r.id(2)); else s.hidden.add(r.id(2));
            return ok();
        });
        on("POST", "/scope/{id}/comments", true, r -> {
            S s = found(scopes.get(r.id(1)));
            allow(sees(s, r.me));
            C c = newComment(r, s.id, true);
            String type = "MIXED".equals(s.d.get("contentType")) ? "COMMENT_MIXED" : "COMMENT_SCOPE";
            N n = note(s.owner, r.me, type, s, c.text);
            if (n != null) n.commentId = c.id;
            if (c.replyTo != null && comments.get(c.replyTo).user != s.owner && (n = note(comments.get(c.replyTo).user, r.me, type, s, c.text)) != null)
                n.commentId = c.id;
            r.status = 201;
            return m("result", "OK", "id", c.id);
        });
        on("DELETE", "/scope/{id}/comments/{cid}", true, r -> deleteComment(r, found(scopes.get(r.id(1))).owner));
        on("GET", "/scope/{id}/comments", true, r -> list(page(r, commentsOf(found(scopes.get(r.id(1))).id, true).stream().map(this::comment))));

        // home, discovery, feeds, news
        on("GET", "/features/home/3/plus", true, r -> {
            long since = r.me.followTime;
            boolean fresh = media.values().stream().anyMatch(x -> r.me.follows.contains(x.owner) && x.time > since && sees(x, r.me));
            return m("featureUsers", users.values().stream().sorted(Comparator.comparingLong(u -> -followers(u).count())).limit(10)
                            .map(u -> m("id", u.id, "featureItemType", "USER", "key", String.valueOf(u.id), "label", u.name, "imagePath", u.avatar,
                                    "sequence", 0, "promotionLevel", String.valueOf(followers(u).count()))).collect(Collectors.toList()),
                    "featureTextScopes", featured(2).stream().map(s -> scope(s, r.me)).collect(Collectors.toList()),
                    "featureScopes", Arrays.asList(feature(1, "banner", "SCOPE", featured(1), r.me), feature(2, "mixed", "SCOPE", featured(2), r.me)),
                    "featureImages", media.values().stream().filter(x -> sees(x, r.me)).sorted(Comparator.comparingLong(x -> -x.likes.size() * DAY - x.time))
                            .limit(20).map(x -> img(x, r.me)).collect(Collectors.toList()),
                    "topSearches", topSearches(), "followScopes", fresh ? "1" : "0", "isSign", todayScore(r.me) > 0 ? "1" : "0");
        });
        on("GET", "/features/{fid}/items/{iid}/images", true, r -> {
            S s = scopes.get(r.id(2));
            long ts = Long.parseLong(r.q("timestamp", String.valueOf(now())));
            double lat = Double.parseDouble(r.q("loc_lat", "0")), lon = Double.parseDouble(r.q("loc_lon", "0")), radius = Double.parseDouble(r.q("radius", "300"));
            Stream<M> l = s != null && sees(s, r.me) ? shown(s) : media.values().stream().filter(x -> sees(x, r.me) && near(x.d.get("location"), lat, lon, radius))
                    .sorted(Comparator.comparingLong(x -> -x.time));
            return list(page(r, l.filter(x -> x.time <= ts).map(x -> img(x, r.me))));
        });
        on("GET", "/recommendations", true, r -> m("topSearches", topSearches(),
                "users", users.values().stream().filter(u -> u != r.me).sorted(Comparator.comparingLong(u -> -followers(u).count())).limit(10)
                        .map(u -> m("id", u.id, "avatar", u.avatar, "signature", u.signature, "name", u.name, "sequence", 0, "following", r.me.follows.contains(u.id)))
                        .collect(Collectors.toList()),
                "scopes", open(r.me).filter(s -> "PUBLIC".equals(s.d.get("shareType"))).sorted(Comparator.comparingInt(s -> -s.views)).limit(10)
                        .map(s -> m("id", s.id, "url", Objects.toString(s.d.get("h5Url"), ""), "contentType", s.d.get("contentType"), "caption", s.d.get("caption"), "viewCount", s.views, "sequence", 0))
                        .collect(Collectors.toList()),
                "topics", topics.keySet().stream().map(t -> topicView(t, r.me)).filter(t -> !((List<?>) t.get("scopes")).isEmpty())
                        .map(t -> m("id", t.get("id"), "url", t.get("coverImage"), "caption", t.get("caption"), "viewCount", t.get("viewCount"), "sequence", 0))
                        .collect(Collectors.toList()),
                "features", features,
                "groups", groups.values().stream().map(g -> m("id", 0, "groupId", g.id, "name", g.name, "mark", g.mark, "profile", g.profile,
                        "followState", g.followers.contains(r.me.id) ? "1" : "0", "scopeNum", g.scopes.size(), "followNum", g.followers.size())).collect(Collectors.toList())));
        on("GET", "/topics/{id}", true, r -> topicView(found(topics.entrySet().stream().filter(e -> e.getValue() == r.id(1)).map(Map.Entry::getKey)
                .findFirst().orElse(null)), r.me));
        on("GET", "/feeds/plus", true, r -> list(page(r, open(r.me).filter(s -> r.me.follows.contains(s.owner) && !s.media.isEmpty())
                .sorted(Comparator.comparingLong(s -> -s.updated))
                .map(s -> m("id", s.id, "scope", scope(s, r.me), "user", item(users.get(s.owner), r.me), "mediaCount", shown(s).count(), "lastUpdate", s.updated,
                        "mediaList", shown(s).map(x -> img(x, r.me)).collect(Collectors.toList()))))));
        on("GET", "/feeds/{id}/images", true, r -> {
            S s = found(scopes.get(r.id(1)));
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
            long from = Long.parseLong(r.q("startTime", "0")), to = Long.parseLong(r.q("endTime", String.valueOf(Long.MAX_VALUE)));
            return signs.getOrDefault(r.me.id, Collections.emptyList()).stream().filter(s -> s[3] >= from && s[3] <= to)
                    .map(s -> m("id", s[4], "userId", String.valueOf(r.me.id), "scoreUuid", r.me.id + "-" + s[0], "scoreDetailUuid", String.valueOf(s[4]),
                            "mark", "sign in, day " + s[2], "actionType", "SIGN", "validFlag", "1", "score", s[1], "updateTime", s[3], "createTime", s[3]))
                    .collect(Collectors.toList());
        });
        on("GET", "/v1/star/findAll", true, r -> page(r, users.values().stream().filter(u -> totalScore(u) > 0)
                .sorted(Comparator.comparingLong(u -> -totalScore(u))).map(this::star)));
        on("GET", "/v1/star/findRank", true, r -> page(r, users.values().stream().filter(u -> todayScore(u) > 0)
                .sorted(Comparator.comparingLong(u -> -todayScore(u) * 1000000 - totalScore(u))).map(this::star)));
        on("GET", "/v1/group/search", true, r -> {
            searched("GROUP", r.q.get("name"));
            return groups.values().stream().filter(g -> has(g.name, r.q.get("name"))).map(g -> group(g, r.me)).collect(Collectors.toList());
        });
        on("GET", "/v1/group/list", true, r -> page(r, groups.values().stream().map(g -> group(g, r.me))));
        on("GET", "/v1/group/myList", true, r -> {
            long uid = Long.parseLong(r.q("userId", String.valueOf(r.me.id)));
            return page(r, groups.values().stream().filter(g -> g.followers.contains(uid)).map(g -> group(g, r.me)));
        });
        on("GET", "/v1/group/scopelist", true, r -> {
            G g = found(groups.get(r.q.get("groupId")));
            Comparator<S> order = "new".equals(r.q.get("type")) ? Comparator.comparingLong(s -> -g.scopes.get(s.id))
                    : Comparator.comparingInt(s -> -(s.favs.size() * 10 + s.hearts.size() * 10 + s.views));
            return g.scopes.keySet().stream().map(scopes::get).filter(s -> s != null && sees(s, r.me)).sorted(order).map(s -> info(s, r.me)).collect(Collectors.toList());
        });
        on("POST", "/v1/group/follow", true, r -> { found(groups.get(r.s("groupId"))).followers.add(r.me.id); return ok(); });
        on("POST", "/v1/group/unfollow", true, r -> { found(groups.get(r.s("groupId"))).followers.remove(r.me.id); return ok(); });
        on("POST", "/v1/group/scopeSave", true, r -> {
            G g = found(groups.get(r.s("groupId")));
            S s = found(scopes.get(Long.parseLong(r.s("scopeId"))));
            allow(member(s, r.me));
            g.scopes.put(s.id, now());
            g.updated = now();
            s.d.put("groupName", g.name);
            return ok();
        });
        on("GET", "/v1/topics/history", true, r -> page(r, topics.keySet().stream().map(t -> topicView(t, r.me)).filter(t -> !((List<?>) t.get("scopes")).isEmpty())
                .sorted(Comparator.comparingLong(t -> -num(t.get("creationTime"))))
                .map(t -> m("id", t.get("id"), "caption", t.get("caption"), "description", t.get("description"), "coverImage", t.get("coverImage"),
                        "creationTime", t.get("creationTime"), "viewCount", t.get("viewCount")))));
        on("GET", "/v1/features/itemList", true, r -> featured(Long.parseLong(r.q("featureId", "0"))).stream().map(s -> info(s, r.me)).collect(Collectors.toList()));
        on("GET", "/v1/features/60/plus", true, r -> {
            List<Map<String, Object>> live = featureInfos(featured(60), r.me);
            List<Map<String, Object>> old = featureInfos(open(r.me).filter(s -> s.d.get("endTime") != null && num(s.d.get("endTime")) < now())
                    .sorted(Comparator.comparingLong(s -> -num(s.d.get("endTime")))).limit(20).collect(Collectors.toList()), r.me);
            return m("id", 60, "sequence", 0, "key", "live", "label", "live", "featureType", "LIVESCOPE", "enabled", true, "live", live, "oldLive", old);
        });
        on("POST", "/v1/users/followlasttime", true, r -> { r.me.followTime = now(); return ok(); });
        on("POST", "/activity/updateatlas", true, r -> {
            Map<String, String> a = new LinkedHashMap<>(r.q);
            a.put("userId", String.valueOf(r.me.id));
            a.put("time", String.valueOf(now()));
            activities.put(found(r.q.get("scopeid")), a);
            return ok();
        });
        on("GET", "/activity/deleteatlas", true, r -> {
            Map<String, String> a = activities.get(r.q.get("scopeid"));
            allow(a == null || a.get("userId").equals(String.valueOf(r.me.id)));
            activities.remove(r.q.get("scopeid"));
            return ok();
        });
        on("POST", "/feedback/add", true, r -> {
            Map<String, Object> f = new LinkedHashMap<>(r.q);
            f.put("userId", r.me.id);
            f.put("time", now());
            feedback.add(f);
            return ok();
        });
        // a dynamic data file names the stand-in's own address as {base}
        on("GET", "/dynamic_data", false, r -> JSON.readValue(new String(fetch("dynamic_data/" + found(r.q.get("name")).replaceAll("[^\\w]", "") + ".json"),
                StandardCharsets.UTF_8).replace("{base}", r.base), Object.class));

        // the pages that the app's WebViews load: a picture-text article's body and a user's star tree
        on("GET", "/custom-link.html", false, r -> {
            S s = found(scopes.get(Long.parseLong(found(r.q.get("id")))));
            StringBuilder b = new StringBuilder("<h1>" + esc(s.d.get("caption")) + "</h1>");
            List<Object> list = new ArrayList<>(s.d.get("imageList") instanceof List ? (List<Object>) s.d.get("imageList") : Collections.emptyList());
            list.sort(Comparator.comparingLong(t -> t instanceof Map ? num(((Map<String, Object>) t).get("sequence")) : 0));
            items(r, list).forEach(o -> {
                Object md = o.get("retina") != null ? o.get("retina") : o.get("thumbnail");
                if (md != null) b.append("<p><img src=\"").append(esc(((Map<String, Object>) md).get("url"))).append("\"></p>");
                if (o.get("text") instanceof Map) b.append("<p>").append(esc(((Map<String, Object>) o.get("text")).get("text"))).append("</p>");
            });
            return html(str(s.d.get("caption")), b);
        });
        on("GET", "/water.html", false, r -> {
            U u = found(users.get(Long.parseLong(found(r.q.get("id")))));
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
    List<String> tags(M x) {
        List<String> l = new ArrayList<>();
        for (Object t : x.d.get("tags") instanceof List ? (List<Object>) x.d.get("tags") : Collections.emptyList())
            if (t instanceof Map && ((Map<String, Object>) t).get("text") != null) l.add(str(((Map<String, Object>) t).get("text")));
        return l;
    }

    Map<String, Object> upload(S s) { return m("id", s.id, "caption", s.d.get("caption"), "coverImage", cover(s), "shareType", s.d.get("shareType")); }

    List<Map<String, Object>> featureInfos(List<S> l, U v) {
        return l.stream().map(s -> m("id", s.id, "label", s.d.get("caption"), "key", String.valueOf(s.id), "imagePath", cover(s), "showType", s.d.get("showType"),
                "creationTime", s.time, "startTime", num(s.d.get("startTime")), "endTime", num(s.d.get("endTime")), "description", s.d.get("description"),
                "featureItemType", "SCOPE", "owner", users.get(s.owner).name, "featureName", "live", "featureType", "LIVESCOPE", "sequence", 0,
                "location", s.d.get("location") instanceof Map ? str(((Map<?, ?>) s.d.get("location")).get("address")) : null,
                "attachImages", attach(s), "stats", stats(s, v))).collect(Collectors.toList());
    }

    Map<String, Object> newsItem(Map<String, Object> n, U v) {
        Map<String, Object> o = new LinkedHashMap<>(n);
        Set<Long> read = newsRead.getOrDefault(num(n.get("id")), Collections.emptySet());
        o.put("counts", m("readCount", read.size(), "deliveryCount", users.size(), "read", read.contains(v.id)));
        return o;
    }

    C newComment(Req r, long target, boolean onScope) {
        C c = new C();
        c.id = id(); c.target = target; c.onScope = onScope; c.user = r.me.id; c.text = found(r.s("text"));
        Object to = r.b.get("replyToCommentId");
        c.replyTo = to != null && comments.containsKey(num(to)) ? num(to) : null;
        comments.put(c.id, c);
        return c;
    }

    Object deleteComment(Req r, long targetOwner) {
        C c = found(comments.get(r.id(2)));
        allow(c.target == r.id(1) && (c.user == r.me.id || targetOwner == r.me.id));
        comments.remove(c.id);
        return null;
    }

    /** Crops the cover media's stored bytes to the rectangle asked for and keeps the result as a new file. */
    String crop(Req r, M x) throws IOException {
        Object main = x.d.get("retina") instanceof Map ? x.d.get("retina") : x.d.get("thumbnail");
        String url = main instanceof Map ? str(((Map<?, ?>) main).get("url")) : str(x.d.get("url"));
        byte[] src = url != null && url.startsWith(r.base + "/") ? files.get(url.substring(r.base.length() + 1)) : null;
        BufferedImage im = src == null ? null : ImageIO.read(new ByteArrayInputStream(src));
        if (im == null) return url;
        int cx = (int) Math.max(0, Math.min(num(r.b.get("x")), im.getWidth() - 1)), cy = (int) Math.max(0, Math.min(num(r.b.get("y")), im.getHeight() - 1));
        int w = (int) Math.min(num(r.b.get("w")) <= 0 ? im.getWidth() : num(r.b.get("w")), im.getWidth() - cx);
        int h = (int) Math.min(num(r.b.get("h")) <= 0 ? im.getHeight() : num(r.b.get("h")), im.getHeight() - cy);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(im.getSubimage(cx, cy, w, h), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", bytes);
        String key = "cover/" + x.id + "-" + id() + ".jpeg";
        files.put(key, bytes.toByteArray());
        return r.base + "/" + key;
    }
}
