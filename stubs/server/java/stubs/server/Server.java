// Stand-in for the app's backend (not served): the REST endpoints its Retrofit services call, on a loopback port.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A refusal: the HTTP status and the reason the app's ApiError reads. */
    static final class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Err(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    interface Handler {
        Object handle(Req r) throws IOException;
    }

    private record Route(String method, Pattern pattern, Handler handler) {}

    /** One request: path parameters, query, headers and the JSON body. */
    final class Req {
        final HttpExchange ex;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        JsonElement body = JsonNull.INSTANCE;

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        State.User me() {
            return state.authenticate(header("Authorization"));
        }

        /** The user when the request carries a token (the app sends some calls before sign-in without one). */
        State.User meIfSent() {
            return header("Authorization") == null ? null : me();
        }

        JsonObject obj() {
            if (!body.isJsonObject()) throw new Err(400, "error.body.invalid");
            return body.getAsJsonObject();
        }

        UUID id(int i) {
            try {
                return UUID.fromString(params.get(i));
            } catch (IllegalArgumentException e) {
                throw new Err(404, "error.notFound");
            }
        }

        String lang() {
            String l = header("Content-Language");
            if (l == null || l.isBlank()) return "en";
            return l.toLowerCase().startsWith("de") ? "de" : "en";
        }

        Content.View view() {
            String host = header("Host");
            return new Content.View(lang(), host == null ? baseUrl().substring(0, baseUrl().length() - 1) : "http://" + host);
        }

        Instant newerThan() {
            return State.parseTime(query.get("newerThan"));
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final Map<UUID, byte[]> media = new HashMap<>();
    final State state;
    final Content content;

    private Server(int port, Path contentFile) throws IOException {
        content = new Content(contentFile);
        state = new State(content);
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on a loopback port (0 = any free port) with the content data file. */
    public static Server start(int port) throws IOException {
        return new Server(port, contentFile());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://host:port/ of the loopback address, for the app's base-URL setting. */
    public String baseUrl() {
        InetAddress a = http.getAddress().getAddress();
        String host = a.getHostAddress();
        return "http://" + (a instanceof java.net.Inet6Address ? "[" + host + "]" : host) + ":" + port() + "/";
    }

    /** Access tokens issued from now on expire after this many seconds. */
    public void setAccessTokenSeconds(long seconds) {
        state.accessTokenTtl = java.time.Duration.ofSeconds(seconds);
    }

    /** The onboarding answers sent before sign-in, by answer key, as JSON. */
    public String anonymousOnboarding() {
        synchronized (state) {
            return GSON.toJson(state.anonymousOnboarding);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080));
        System.out.println("[stub-server] backend stand-in listening on " + s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    /** stub.content, else stubs/server/content.json under the working directory or one above the classes. */
    private static Path contentFile() throws IOException {
        String prop = System.getProperty("stub.content");
        if (prop != null) return Path.of(prop);
        Path rel = Path.of("stubs", "server", "content.json");
        if (Files.exists(rel)) return rel;
        try {
            for (Path p = Path.of(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()); p != null; p = p.getParent()) {
                if (Files.exists(p.resolve(rel))) return p.resolve(rel);
            }
        } catch (java.net.URISyntaxException | RuntimeException ignored) {
            // fall through to the error below
        }
        throw new FileNotFoundException("stubs/server/content.json (set -Dstub.content=...)");
    }

    // ---- small JSON helpers ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) list.add(x.getAsString());
        return list;
    }

    private static JsonArray answers(Req r) {
        JsonElement a = r.obj().get("answeredQuestions");
        return a != null && a.isJsonArray() ? a.getAsJsonArray() : new JsonArray();
    }

    // ---- HTTP plumbing ----

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), h));
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        String type = "application/json; charset=utf-8";
        String path = ex.getRequestURI().getRawPath();
        try {
            Matcher mm = Pattern.compile("/media/(audio|img)/([0-9a-fA-F-]{36})\\.(wav|png)").matcher(path);
            if (mm.matches()) {
                boolean audio = mm.group(1).equals("audio");
                type = audio ? "audio/wav" : "image/png";
                out = media(UUID.fromString(mm.group(2)), audio);
            } else {
                Object result = dispatch(ex, path);
                if (result != null) out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Err e) {
            status = e.status;
            out = GSON.toJson(map("error", true, "reason", e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = e instanceof com.google.gson.JsonParseException || e instanceof IllegalStateException
                    || e instanceof UnsupportedOperationException || e instanceof NumberFormatException ? 400 : 500;
            if (status == 500) e.printStackTrace();
            out = GSON.toJson(map("error", true, "reason", status == 400 ? "error.body.invalid" : String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        if (Boolean.getBoolean("stub.server.log")) System.out.println("[stub-server] " + ex.getRequestMethod() + " " + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(HttpExchange ex, String path) throws IOException {
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(p);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(ex.getRequestMethod())) continue;
            Req r = new Req(ex);
            for (int i = 1; i <= m.groupCount(); i++) r.params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) r.query.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) r.body = JsonParser.parseString(text);
            synchronized (state) {
                return route.handler().handle(r);
            }
        }
        throw new Err(pathKnown ? 405 : 404, pathKnown ? "error.method.notAllowed" : "error.notFound");
    }

    /** A story's audio is a tone as long as the story; an answer's audio a two-second tone; images a plain colour. */
    private byte[] media(UUID id, boolean audio) throws IOException {
        synchronized (media) {
            byte[] cached = media.get(id);
            if (cached != null && cached.length > 0 && (cached[0] == 'R') == audio) return cached;
        }
        byte[] data;
        int hash = id.hashCode();
        if (audio) {
            JsonObject story = content.byId.get(id);
            int seconds = story != null && story.has("duration") ? story.get("duration").getAsInt() : 2, rate = 8000, n = seconds * rate;
            double freq = 220 + Math.floorMod(hash, 8) * 55;
            ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
            for (int i = 0; i < n; i++) {
                double fade = Math.min(1.0, Math.min(i, n - i) / (rate * 0.05));
                b.put((byte) (128 + 60 * fade * Math.sin(2 * Math.PI * freq * i / rate)));
            }
            data = b.array();
        } else {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(Math.floorMod(hash, 360) / 360f, 0.45f, 0.85f));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bytes);
            data = bytes.toByteArray();
        }
        synchronized (media) {
            media.put(id, data);
        }
        return data;
    }

    // ---- the endpoints ----

    private static boolean finished(State.User u, JsonObject pl) {
        Instant[] rec = u.playlists.get(Content.id(pl));
        return rec != null && rec[2] != null;
    }

    private boolean favorite(State.User u, JsonObject pl) {
        return Content.id(content.up(content.up(pl))).toString().equals(u.favoriteCategory);
    }

    /** The chosen playlist while it is unfinished, else the first unfinished one, of the favourite category first. */
    private Map<String, Object> currentPlaylist(State.User u, Content.View v) {
        JsonObject pl = u.currentPlaylist == null ? null : content.byId.get(u.currentPlaylist);
        if (pl == null || finished(u, pl)) {
            JsonObject chosen = null;
            for (JsonObject p : content.playlists) {
                if (!finished(u, p) && (chosen == null || favorite(u, p) && !favorite(u, chosen))) chosen = p;
            }
            pl = chosen != null ? chosen : pl != null ? pl : content.playlists.get(0);
        }
        JsonObject quiz = pl.has("quiz") ? pl.getAsJsonObject("quiz") : null;
        State.QuizRecord rec = quiz == null ? null : u.quizzes.get("quiz:" + Content.id(quiz));
        return map("playlist", content.playlist(pl, v),
                "quiz", quiz == null ? null : content.quiz(quiz, v, rec == null ? null : State.iso(rec.finished)));
    }

    private Map<String, Object> playlistStatus(State.User u, JsonObject pl) {
        UUID id = Content.id(pl);
        Instant[] rec = u.playlists.getOrDefault(id, new Instant[3]);
        List<Object> info = new ArrayList<>();
        long done = 0;
        for (JsonElement e : pl.getAsJsonArray("stories")) {
            Map<String, Object> s = storyStatus(u, Content.id(e.getAsJsonObject()));
            if ("done".equals(s.get("progressState"))) done++;
            info.add(s);
        }
        return map("playlistId", id, "currentStoryId", u.currentStory.get(id), "startedAt", State.iso(rec[0]),
                "modifiedAt", State.iso(rec[1]), "finishedAt", State.iso(rec[2]), "finishedStories", done, "storiesInfo", info);
    }

    private static Map<String, Object> storyStatus(State.User u, UUID id) {
        Float p = u.storyProgress.get(id);
        String state = u.storiesDone.contains(id) ? "done" : p == null ? "none" : p > 0 ? "listening" : "started";
        return map("progress", p == null ? 0f : p, "progressState", state, "storyId", id);
    }

    private static void touchPlaylist(State.User u, UUID playlist) {
        Instant[] rec = u.playlists.computeIfAbsent(playlist, k -> new Instant[3]);
        if (rec[0] == null) rec[0] = Instant.now();
        rec[1] = Instant.now();
    }

    private JsonObject category(String id) {
        try {
            return content.get(UUID.fromString(id), "category");
        } catch (IllegalArgumentException e) {
            throw new Err(404, "error.category.notFound");
        }
    }

    private void routes() {
        State st = state;
        // Part 1: accounts, tokens, the user, settings, devices, events, onboarding.
        on("POST", "/api/register", r -> st.accessToken(st.register(r.obj(), r.header("Content-Language") == null ? null : r.lang()), "register"));
        on("POST", "/api/login", r -> st.accessToken(st.login(r.obj()), "login"));
        on("POST", "/api/refresh-token", r -> st.accessToken(st.refresh(str(r.obj(), "refreshToken")), "login"));
        on("POST", "/api/request-password-reset", r -> {
            st.requestPasswordReset(str(r.obj(), "email"));
            return null;
        });
        on("POST", "/api/siwt", r -> st.accessToken(st.magicLogin(str(r.obj(), "token")), "login"));
        on("POST", "/api/siwg", r -> {
            throw new Err(401, "error.google.cannotVerify");
        });
        on("GET", "/api/me", r -> st.userJson(r.me(), r.lang()));
        on("DELETE", "/api/me", r -> {
            st.delete(r.me());
            return null;
        });
        on("PATCH", "/api/v2/me/profile", r -> {
            State.User u = r.me();
            JsonObject b = r.obj();
            if (!str(b, "name").isEmpty()) u.name = str(b, "name");
            if (!str(b, "publicUsername").isEmpty()) u.publicName = str(b, "publicUsername");
            if (b.has("profileImage") && !b.get("profileImage").isJsonNull()) u.profileImage = str(b, "profileImage");
            return null;
        });
        on("POST", "/api/me/settings", r -> {
            State.User u = r.me();
            JsonObject b = r.obj();
            if (b.has("reminderHour")) u.reminderHour = b.get("reminderHour").isJsonNull() ? null : b.get("reminderHour").getAsInt();
            if (b.has("reasons") && b.get("reasons").isJsonArray()) u.reasons = strings(b.get("reasons"));
            if (b.has("contentLanguage")) u.contentLanguage = b.get("contentLanguage").isJsonNull() ? null : str(b, "contentLanguage");
            return null;
        });
        on("POST", "/api/me/new-app-version", r -> {
            r.me().appVersion = r.header("Client-Version");
            return null;
        });
        on("GET", "/api/me/reasons", r -> r.me().reasons);
        on("POST", "/api/me/reasons", r -> {
            State.User u = r.me();
            JsonElement b = r.body;
            if (b.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : b.getAsJsonObject().entrySet()) if (e.getValue().isJsonArray()) b = e.getValue();
            }
            if (!b.isJsonArray()) throw new Err(400, "error.body.invalid");
            u.reasons = strings(b);
            return null;
        });
        on("PATCH", "/api/v5/me/communication-preferences", r -> {
            st.setPreference(r.me(), r.obj());
            return null;
        });
        on("PUT", "/api/v5/me/default-communication-preferences", r -> {
            r.me().prefs.clear();
            return null;
        });
        on("POST", "/api/me/devices", r -> {
            State.User u = r.me();
            String token = str(r.obj(), "fcmToken");
            if (token.isEmpty()) throw new Err(400, "error.fcmToken.missing");
            for (State.User other : st.users.values()) other.devices.remove(token);
            u.devices.put(token, r.obj());
            return null;
        });
        on("DELETE", "/api/devices/{token}", r -> {
            // The app names the device by the deviceToken it registered it with.
            r.me().devices.values().removeIf(d -> r.params.get(0).equals(str(d, "deviceToken")));
            return null;
        });
        on("POST", "/api/events/fire", r -> {
            State.User u = r.meIfSent();
            (u == null ? st.anonymousEvents : u.events).add(r.obj());
            return null;
        });
        on("POST", "/api/v5/me/onboarding", r -> {
            State.User u = r.meIfSent();
            for (Map.Entry<String, JsonElement> e : r.obj().entrySet()) (u == null ? st.anonymousOnboarding : u.onboarding).put(e.getKey(), e.getValue());
            return null;
        });
        on("POST", "/api/v3/me/categories/favorite", r -> {
            State.User u = r.me();
            List<String> ids = strings(r.obj().get("categoryIds"));
            for (String id : ids) category(id);
            u.favoriteCategories = ids;
            u.favoriteCategory = ids.isEmpty() ? null : ids.get(0);
            return null;
        });
        on("POST", "/api/me/favorite-category", r -> {
            State.User u = r.me();
            u.favoriteCategory = Content.id(category(str(r.obj(), "categoryId"))).toString();
            return null;
        });

        // Part 2: content, progress, quizzes, challenges, review, missions, leagues, refill, referral, receipts.
        on("GET", "/api/v3/categories/onboarding", r -> {
            List<Object> list = new ArrayList<>();
            for (JsonObject c : content.categories) list.add(content.onboardingCategory(c, r.view()));
            return list;
        });
        on("GET", "/api/v5/courses/homepage-overview", r -> {
            State.User u = r.me();
            List<Object> list = new ArrayList<>();
            for (JsonObject c : content.categories) {
                List<UUID> stories = new ArrayList<>(), questions = new ArrayList<>();
                int storyCount = 0, questionCount = 0;
                for (JsonObject pl : content.playlists) {
                    if (content.up(content.up(pl)) != c) continue;
                    List<JsonObject> qs = new ArrayList<>();
                    if (pl.has("quiz")) qs.addAll(Content.regular(content.questionsOf(pl.getAsJsonObject("quiz"))));
                    for (JsonElement e : pl.getAsJsonArray("stories")) {
                        JsonObject s = e.getAsJsonObject();
                        storyCount++;
                        if (u.storiesDone.contains(Content.id(s))) stories.add(Content.id(s));
                        qs.addAll(Content.regular(content.questionsOf(s)));
                    }
                    for (JsonObject q : qs) {
                        questionCount++;
                        for (State.QuizRecord rec : u.quizzes.values()) {
                            State.Answered a = rec.answered.get(Content.id(q));
                            if (a != null && a.everCorrect && !questions.contains(Content.id(q))) questions.add(Content.id(q));
                        }
                    }
                }
                list.add(map("id", Content.id(c), "order", c.get("order").getAsLong(), "image", Content.media(r.view(), "img", c),
                        "name", Content.tr(c.get("title"), r.view().lang()), "numberOfQuestions", questionCount, "numberOfStories", storyCount,
                        "questions", questions, "stories", stories));
            }
            return list;
        });
        on("GET", "/api/v5/courses/homepage-variant", r -> {
            r.me();
            String fav = r.query.get("favoriteCategory");
            JsonObject cat = fav == null || fav.isEmpty() ? null : category(fav);
            List<Object> list = new ArrayList<>();
            for (JsonObject course : content.courses) if (cat == null || content.up(course) == cat) list.add(content.variant(course, r.view()));
            return list;
        });
        on("GET", "/api/v4/me/playlists/current", r -> currentPlaylist(r.me(), r.view()));
        on("POST", "/api/v3/me/playlists/current/{id}", r -> {
            State.User u = r.me();
            u.currentPlaylist = Content.id(content.get(r.id(0), "playlist"));
            touchPlaylist(u, u.currentPlaylist);
            return currentPlaylist(u, r.view());
        });
        on("GET", "/api/v3/playlists/{id}", r -> {
            r.me();
            return content.playlistDetails(content.get(r.id(0), "playlist"), r.view());
        });
        on("POST", "/api/v5/me/playlists/{id}/finished", r -> {
            State.User u = r.me();
            UUID id = Content.id(content.get(r.id(0), "playlist"));
            touchPlaylist(u, id);
            Instant[] rec = u.playlists.get(id);
            if (rec[2] == null) {
                rec[2] = Instant.now();
                st.count(u, "playlists", 1);
                st.activity(u);
            }
            return null;
        });
        on("POST", "/api/v3/me/playlists/{id}/like", r -> {
            r.me().likes.put(Content.id(content.get(r.id(0), "playlist")), true);
            return null;
        });
        on("POST", "/api/v3/me/playlists/{id}/dislike", r -> {
            r.me().likes.put(Content.id(content.get(r.id(0), "playlist")), false);
            return null;
        });
        on("POST", "/api/v3/me/playlists/{playlistId}/current-story/{storyId}", r -> {
            State.User u = r.me();
            JsonObject pl = content.get(r.id(0), "playlist"), story = content.get(r.id(1), "story");
            if (content.up(story) != pl) throw new Err(400, "error.story.notInPlaylist");
            u.currentStory.put(Content.id(pl), Content.id(story));
            touchPlaylist(u, Content.id(pl));
            return null;
        });
        on("POST", "/api/v5/me/stories/{id}/listened-progress", r -> {
            State.User u = r.me();
            JsonObject story = content.get(r.id(0), "story");
            UUID id = Content.id(story), pl = Content.id(content.up(story));
            JsonObject b = r.obj();
            u.storyProgress.put(id, b.has("progress") && !b.get("progress").isJsonNull() ? b.get("progress").getAsFloat() : 0f);
            u.storyModified.put(id, Instant.now());
            if (b.has("isFinished") && !b.get("isFinished").isJsonNull() && b.get("isFinished").getAsBoolean() && u.storiesDone.add(id)) {
                st.count(u, "stories", 1);
                st.points(u, 5);
                st.activity(u);
            }
            u.currentStory.put(pl, id);
            touchPlaylist(u, pl);
            return null;
        });
        on("GET", "/api/v3/me/playlists/status", r -> {
            State.User u = r.me();
            Instant since = r.newerThan();
            List<Object> list = new ArrayList<>();
            for (Map.Entry<UUID, Instant[]> e : u.playlists.entrySet()) {
                if (since == null || e.getValue()[1].isAfter(since)) list.add(playlistStatus(u, content.byId.get(e.getKey())));
            }
            return list;
        });
        on("GET", "/api/v3/me/playlists/{id}/status", r -> playlistStatus(r.me(), content.get(r.id(0), "playlist")));
        on("GET", "/api/v4/quizzes/{id}", r -> {
            State.User u = r.me();
            JsonObject quiz = content.get(r.id(0), "quiz");
            State.QuizRecord rec = u.quizzes.get("quiz:" + r.id(0));
            return content.quiz(quiz, r.view(), rec == null ? null : State.iso(rec.finished));
        });
        on("GET", "/api/v4/me/stories/{storyId}/quiz", r -> {
            State.User u = r.me();
            JsonObject story = content.get(r.id(0), "story");
            State.QuizRecord rec = u.quizzes.get("story:" + r.id(0));
            return content.quiz(story, r.view(), rec == null ? null : State.iso(rec.finished));
        });
        on("GET", "/api/v4/me/playlists/{id}/quiz/status", r -> {
            State.User u = r.me();
            JsonObject pl = content.get(r.id(0), "playlist");
            List<Object> list = new ArrayList<>();
            List<String> scopes = new ArrayList<>();
            if (pl.has("quiz")) scopes.add("quiz:" + Content.id(pl.getAsJsonObject("quiz")));
            for (JsonElement e : pl.getAsJsonArray("stories")) scopes.add("story:" + Content.id(e.getAsJsonObject()));
            for (String scope : scopes) {
                Map<String, Object> s = st.quizStatus(u, scope);
                if (s != null) list.add(s);
            }
            return list;
        });
        on("GET", "/api/v4/me/quizzes/status", r -> st.quizStatuses(r.me(), "quiz:", r.newerThan()));
        on("GET", "/api/v4/me/stories/quizzes/status", r -> st.quizStatuses(r.me(), "story:", r.newerThan()));
        on("GET", "/api/v4/me/stories/status", r -> {
            State.User u = r.me();
            Instant since = r.newerThan();
            List<Object> list = new ArrayList<>();
            for (Map.Entry<UUID, Instant> e : u.storyModified.entrySet()) {
                if (since == null || e.getValue().isAfter(since)) list.add(storyStatus(u, e.getKey()));
            }
            return list;
        });
        on("GET", "/api/v3/me/progress", r -> st.progress(r.me(), r.lang()));
        on("GET", "/api/v4/me/quizzes/{id}/answered-questions", r -> {
            content.get(r.id(0), "quiz");
            return st.answeredQuestions(r.me(), "quiz:" + r.id(0));
        });
        on("GET", "/api/v4/me/stories/{id}/quiz/answered-questions", r -> {
            content.get(r.id(0), "story");
            return st.answeredQuestions(r.me(), "story:" + r.id(0));
        });
        on("POST", "/api/v4/me/quizzes/{id}/progress", r -> {
            State.User u = r.me();
            JsonObject quiz = content.get(r.id(0), "quiz");
            return st.submit(u, st.record(u, "quiz:" + r.id(0)), content.questionsOf(quiz), answers(r), false);
        });
        on("POST", "/api/v4/me/stories/{id}/quiz/progress", r -> {
            State.User u = r.me();
            JsonObject story = content.get(r.id(0), "story");
            return st.submit(u, st.record(u, "story:" + r.id(0)), content.questionsOf(story), answers(r), false);
        });
        on("GET", "/api/v5/me/challenges/today", r -> st.challengeList(r.me(), State.today(), r.view()));
        on("GET", "/api/v5/me/challenges/tomorrow", r -> st.challengeList(r.me(), State.today().plusDays(1), r.view()));
        on("GET", "/api/v5/challenges/{id}", r -> {
            State.User u = r.me();
            JsonObject ch = (JsonObject) st.challenge(r.id(0))[0];
            Content.View v = r.view();
            List<Object> main = new ArrayList<>(), bonus = new ArrayList<>();
            for (JsonObject q : content.questionsOf(ch)) (Content.flag(q, "bonus") ? bonus : main).add(content.question(q, v, false));
            State.QuizRecord rec = u.quizzes.get("challenge:" + r.id(0));
            String img = Content.media(v, "img", ch);
            return map("id", r.id(0), "title", Content.tr(ch.get("title"), v.lang()), "slogan", Content.tr(ch.get("slogan"), v.lang()),
                    "subtitle", Content.tr(ch.get("subtitle"), v.lang()), "image", img, "storyImage", img,
                    "language", v.lang(), "totalCount", ch.get("knowledgePoints").getAsLong(), "knowledgePoints", ch.get("knowledgePoints").getAsLong(),
                    "levelNumber", ch.get("level").getAsInt(), "finished", rec != null && rec.finished != null,
                    "questions", main, "bonusQuestions", bonus, "bonusQuestionsAvailable", !bonus.isEmpty());
        });
        on("GET", "/api/v5/me/challenges/{id}/answered-questions", r -> {
            st.challenge(r.id(0));
            return st.answeredQuestions(r.me(), "challenge:" + r.id(0));
        });
        on("POST", "/api/v5/me/challenges/{id}/progress", r -> st.challengeAnswers(r.me(), r.id(0), answers(r)));
        on("GET", "/api/v4/me/questions/review", r -> {
            List<Object> list = new ArrayList<>();
            for (JsonObject q : st.reviewQuestions(r.me())) list.add(content.question(q, r.view(), false));
            return list;
        });
        on("GET", "/api/v4/me/questions/review/count", r -> st.reviewCount(r.me()));
        on("GET", "/api/v4/me/questions/review/progress", r -> st.reviewProgress(r.me(), null));
        on("POST", "/api/v4/me/questions/review/progress", r -> st.reviewProgress(r.me(), answers(r)));
        on("POST", "/api/v3/me/questions/review/cancel-progress", r -> {
            r.me().reviewSession = null;
            return null;
        });
        on("GET", "/api/v5/me/missions/daily", r -> st.dailyMissions(r.me(), r.lang()));
        on("GET", "/api/v5/me/missions/monthly", r -> st.monthlyMission(r.me(), r.lang(), r.view().base()));
        on("GET", "/api/v5/me/missions/badges", r -> st.badges(r.me(), r.lang(), r.view().base()));
        on("GET", "/api/v5/leagues", r -> {
            r.me();
            List<Object> list = new ArrayList<>();
            for (String name : st.leagueNames()) list.add(map("name", name));
            return list;
        });
        on("GET", "/api/v5/me/league", r -> st.league(r.me(), r.view().base()));
        on("POST", "/api/v3/me/refill", r -> {
            st.refill(r.me());
            return null;
        });
        on("POST", "/api/v5/me/{code}/referral", r -> {
            State.User u = r.me();
            State.User other = st.byReferralCode(r.params.get(0));
            if (other == null) throw new Err(404, "error.referralCode.invalid");
            if (other == u) throw new Err(400, "error.referralCode.own");
            if (u.referredBy != null) throw new Err(409, "error.referralCode.alreadyUsed");
            u.referredBy = other.id;
            u.unlimitedUntil = Instant.now().plus(State.REFERRAL_UNLIMITED);
            return null;
        });
        on("POST", "/api/verify-receipt", r -> {
            r.me();
            throw new Err(402, "error.receipt.notVerified");
        });
        on("POST", "/api/me/verify-subscription", r -> {
            r.me();
            throw new Err(402, "error.subscription.notVerified");
        });
    }
}
