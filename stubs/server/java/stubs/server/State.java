// Stand-in for the app's backend (not served): users, tokens and learning progress, kept in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

final class State {

    static final int MAX_HEARTS = 5;
    static final Duration HEART_REGEN = Duration.ofHours(4);
    static final long[] REVIEW_DAYS = {0, 7, 14, 30};
    /** What an applied referral code gives: unlimited hearts for this long. */
    static final Duration REFERRAL_UNLIMITED = Duration.ofDays(7);

    final Content content;
    /** Lifetime of an access token; the refresh endpoint hands out a new one. */
    volatile Duration accessTokenTtl = Duration.ofHours(1);
    /** Scheme of the app's deep link; the magic link is scheme://magic/token. */
    volatile String deepLinkScheme = System.getProperty("stub.deeplink.scheme", "app");

    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Object[]> magicTokens = new HashMap<>();
    final List<Object> anonymousEvents = new ArrayList<>();
    final Map<String, JsonElement> anonymousOnboarding = new LinkedHashMap<>();
    private long leagueWeek = week(today());

    State(Content content) {
        this.content = content;
        random.nextBytes(secret);
    }

    static final class Answered {
        boolean correct;
        boolean everCorrect;
        JsonArray answers;
    }

    static final class QuizRecord {
        final Map<UUID, Answered> answered = new LinkedHashMap<>();
        Instant modified = Instant.now(), finished;
        long kp;
        long streak;
    }

    static final class User {
        String id = UUID.randomUUID().toString(), email, passwordHash, name, publicName, profileImage = "";
        String registeredFrom, referralCode, referredBy, favoriteCategory, appVersion;
        Instant createdAt = Instant.now();
        Integer reminderHour;
        List<String> reasons = new ArrayList<>();
        String contentLanguage;
        final Map<String, JsonElement> onboarding = new LinkedHashMap<>();
        List<String> favoriteCategories = new ArrayList<>();
        final Map<String, boolean[]> prefs = new HashMap<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final List<Object> events = new ArrayList<>();
        boolean freeRefillUsed;
        int hearts = MAX_HEARTS;
        Instant heartsAt = Instant.now();
        Instant unlimitedUntil;
        Instant subscribedUntil; // no receipt is ever verified here, so only a test sets it
        long kp;
        int jokers;
        final TreeSet<LocalDate> activeDays = new TreeSet<>(), jokerDays = new TreeSet<>(), challengeDays = new TreeSet<>();
        final Map<LocalDate, Map<String, Long>> daily = new TreeMap<>();
        final Map<UUID, Float> storyProgress = new LinkedHashMap<>();
        final Set<UUID> storiesDone = new HashSet<>();
        final Map<UUID, Instant> storyModified = new HashMap<>();
        final Map<UUID, Instant[]> playlists = new LinkedHashMap<>(); // started, modified, finished
        final Map<UUID, UUID> currentStory = new HashMap<>();
        final Map<UUID, Boolean> likes = new HashMap<>();
        UUID currentPlaylist;
        final Map<String, QuizRecord> quizzes = new LinkedHashMap<>();
        final Map<UUID, Object[]> review = new LinkedHashMap<>(); // bucket (Integer), due (Instant)
        List<UUID> reviewSession;
        QuizRecord reviewRecord;
        int league;
        String lastLeagueName = "", playerProgress = "";
        long lastLeaguePosition;
    }

    // ---- time helpers ----

    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    static String iso(Instant t) {
        return t == null ? null : t.truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static long week(LocalDate d) {
        return d.get(IsoFields.WEEK_BASED_YEAR) * 100L + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    static Instant parseTime(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Instant.parse(s);
        } catch (RuntimeException e) {
            try {
                return java.time.LocalDateTime.parse(s.replace("Z", "")).toInstant(ZoneOffset.UTC);
            } catch (RuntimeException e2) {
                throw new Server.Err(400, "error.newerThan.invalid");
            }
        }
    }

    // ---- accounts and tokens ----

    String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hash(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return salt + ":" + Base64.getEncoder().encodeToString(h);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean passwordMatches(User u, String password) {
        String salt = u.passwordHash.substring(0, u.passwordHash.indexOf(':'));
        return MessageDigest.isEqual(hash(password, salt).getBytes(StandardCharsets.UTF_8), u.passwordHash.getBytes(StandardCharsets.UTF_8));
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User register(JsonObject body, String lang) {
        String email = Server.str(body, "email").trim().toLowerCase();
        String password = Server.str(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Err(400, "error.email.invalid");
        if (password.length() < 6) throw new Server.Err(400, "error.password.tooShort");
        if (byEmail(email) != null) throw new Server.Err(409, "error.email.inUse");
        User u = new User();
        u.email = email;
        u.passwordHash = hash(password, token());
        u.name = Server.str(body, "name");
        u.publicName = u.name;
        u.registeredFrom = Server.str(body, "registeredFrom");
        u.contentLanguage = lang;
        do u.referralCode = token().replaceAll("[^A-Za-z0-9]", "").substring(0, 8).toUpperCase();
        while (byReferralCode(u.referralCode) != null);
        for (JsonObject c : content.categories) {
            if (Content.id(c).toString().equalsIgnoreCase(Server.str(body, "favoriteCategory"))) u.favoriteCategory = Content.id(c).toString();
        }
        for (String k : new String[]{"dailyTarget", "knowledgeRate", "knowledgeImproveReason"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) u.onboarding.put(k, body.get(k));
        }
        users.put(u.id, u);
        String code = Server.str(body, "referralCode");
        User other = byReferralCode(code);
        if (other != null) u.referredBy = other.id;
        return u;
    }

    User login(JsonObject body) {
        User u = byEmail(Server.str(body, "email").trim());
        if (u == null || !passwordMatches(u, Server.str(body, "password"))) throw new Server.Err(401, "error.credentials.invalid");
        return u;
    }

    User byReferralCode(String code) {
        for (User u : users.values()) if (u.referralCode != null && u.referralCode.equalsIgnoreCase(code)) return u;
        return null;
    }

    /** AccessToken: status, a signed JWT with its expiry, and a one-time refresh token. */
    Map<String, Object> accessToken(User u, String status) {
        Instant exp = Instant.now().plus(accessTokenTtl).truncatedTo(ChronoUnit.SECONDS);
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String payload = b64(Server.GSON.toJson(Server.map("sub", u.id, "email", u.email,
                "iat", Instant.now().getEpochSecond(), "exp", exp.getEpochSecond(), "jti", token())));
        String refresh = token();
        refreshTokens.put(refresh, u.id);
        return Server.map("status", status, "accessToken", header + "." + payload + "." + sign(header + "." + payload),
                "refreshToken", refresh, "expirationDate", iso(exp));
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of a "Bearer <jwt>" header: signature, expiry and user checked. */
    User authenticate(String header) {
        if (header == null || header.isBlank()) throw new Server.Err(401, "error.token.missing");
        String[] parts = header.replaceFirst("(?i)^Bearer\\s+", "").trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            throw new Server.Err(401, "error.token.invalid");
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (claims.get("exp").getAsLong() <= Instant.now().getEpochSecond()) throw new Server.Err(401, "error.token.expired");
        User u = users.get(claims.get("sub").getAsString());
        if (u == null) throw new Server.Err(401, "error.user.notFound");
        return u;
    }

    User refresh(String refreshToken) {
        String id = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (id == null || !users.containsKey(id)) throw new Server.Err(401, "error.refreshToken.invalid");
        return users.get(id);
    }

    void requestPasswordReset(String email) {
        User u = byEmail(email.trim());
        if (u == null) {
            System.out.println("[stub-server] password reset requested for unknown e-mail " + email);
            return;
        }
        String t = token();
        magicTokens.put(t, new Object[]{u.id, Instant.now().plus(Duration.ofHours(1))});
        System.out.println("[stub-server] password reset for " + u.email + ": " + deepLinkScheme + "://magic/" + t);
    }

    User magicLogin(String t) {
        Object[] m = t == null ? null : magicTokens.remove(t);
        if (m == null || Instant.now().isAfter((Instant) m[1]) || !users.containsKey((String) m[0])) {
            throw new Server.Err(401, "error.magicToken.invalid");
        }
        return users.get((String) m[0]);
    }

    void delete(User u) {
        users.remove(u.id);
        refreshTokens.values().removeIf(u.id::equals);
    }

    // ---- the user model ----

    Map<String, Object> userJson(User u, String lang) {
        List<Object> unlocked = new ArrayList<>(), supported = new ArrayList<>();
        for (JsonElement e : content.root.getAsJsonArray("features")) {
            JsonObject f = e.getAsJsonObject();
            String name = f.get("name").getAsString();
            supported.add(Server.map("supportedFeatureName", name, "info", Content.tr(f.get("info"), lang)));
            if (u.kp >= f.get("unlockAt").getAsLong()) unlocked.add(Server.map("unlockedFeatureName", name));
        }
        Map<String, Object> json = Server.map("id", u.id, "email", u.email, "name", u.name, "publicName", u.publicName,
                "subscription", u.subscribedUntil == null ? null : Server.map("status", "active", "type", "yearly",
                        "expires_date", iso(u.subscribedUntil), "payment_platform", "google"),
                "settings", Server.map("reminderHour", u.reminderHour, "reasons", u.reasons, "contentLanguage", u.contentLanguage),
                "profileImage", u.profileImage, "createdAt", iso(u.createdAt), "registeredFrom", u.registeredFrom,
                "isFreshlyRegistered", Duration.between(u.createdAt, Instant.now()).toHours() < 24,
                "isFreeRefillUsed", u.freeRefillUsed,
                "dayOfWeekWhenRegistered", u.createdAt.atZone(ZoneOffset.UTC).getDayOfWeek().getValue(),
                "abTests", List.of(), "appVersion", u.appVersion, "referralCode", u.referralCode,
                "unlockedFeatures", unlocked, "supportedFeatures", supported,
                "communicationPreferences", preferences(u, lang), "unlimitedHearts",
                unlimited(u) ? Server.map("expirationDate", iso(u.unlimitedUntil)) : null);
        json.put("yunoFavoriteCategory", u.favoriteCategory);
        return json;
    }

    List<Object> preferences(User u, String lang) {
        List<Object> groups = new ArrayList<>();
        for (JsonElement g : content.root.getAsJsonArray("communicationPreferences")) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : g.getAsJsonObject().getAsJsonArray("preferences")) {
                JsonObject p = e.getAsJsonObject();
                boolean[] set = u.prefs.getOrDefault(p.get("topic").getAsString(),
                        new boolean[]{p.get("push").getAsBoolean(), p.get("mail").getAsBoolean()});
                list.add(Server.map("pushEnabled", set[0], "mailEnabled", set[1], "topic", p.get("topic").getAsString(),
                        "topicTitle", Content.tr(p.get("title"), lang)));
            }
            groups.add(Server.map("group", g.getAsJsonObject().get("group").getAsString(), "preferences", list));
        }
        return groups;
    }

    void setPreference(User u, JsonObject body) {
        String topic = Server.str(body, "topic");
        boolean[] now = null;
        for (Object g : preferences(u, "en")) {
            for (Object p : (List<?>) ((Map<?, ?>) g).get("preferences")) {
                Map<?, ?> m = (Map<?, ?>) p;
                if (m.get("topic").equals(topic)) now = new boolean[]{(Boolean) m.get("pushEnabled"), (Boolean) m.get("mailEnabled")};
            }
        }
        if (now == null) throw new Server.Err(404, "error.topic.notFound");
        if (body.has("pushEnabled") && !body.get("pushEnabled").isJsonNull()) now[0] = body.get("pushEnabled").getAsBoolean();
        if (body.has("mailEnabled") && !body.get("mailEnabled").isJsonNull()) now[1] = body.get("mailEnabled").getAsBoolean();
        u.prefs.put(topic, now);
    }

    // ---- hearts, points, streaks ----

    int hearts(User u) {
        if (u.hearts >= MAX_HEARTS) {
            u.heartsAt = Instant.now();
            return u.hearts;
        }
        long n = Duration.between(u.heartsAt, Instant.now()).toMillis() / HEART_REGEN.toMillis();
        u.hearts = (int) Math.min(MAX_HEARTS, u.hearts + n);
        u.heartsAt = u.hearts >= MAX_HEARTS ? Instant.now() : u.heartsAt.plus(HEART_REGEN.multipliedBy(n));
        return u.hearts;
    }

    boolean unlimited(User u) {
        return u.unlimitedUntil != null && u.unlimitedUntil.isAfter(Instant.now());
    }

    void loseHeart(User u) {
        if (!unlimited(u) && hearts(u) > 0) u.hearts--;
    }

    void count(User u, String metric, long n) {
        u.daily.computeIfAbsent(today(), d -> new HashMap<>()).merge(metric, n, Long::sum);
    }

    void points(User u, long n) {
        u.kp += n;
        count(u, "knowledgePoints", n);
    }

    /** Marks today active; a single missed day is bridged by a joker, and every 7th day in a row earns one. */
    void activity(User u) {
        LocalDate today = today();
        if (!u.activeDays.add(today)) return;
        LocalDate yesterday = today.minusDays(1);
        if (!u.activeDays.contains(yesterday) && u.activeDays.contains(today.minusDays(2)) && u.jokers > 0) {
            u.jokers--;
            u.activeDays.add(yesterday);
            u.jokerDays.add(yesterday);
        }
        if (streak(u.activeDays) % 7 == 0) u.jokers++;
    }

    static int streak(TreeSet<LocalDate> days) {
        LocalDate d = days.contains(today()) ? today() : today().minusDays(1);
        int n = 0;
        while (days.contains(d)) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }

    long total(User u, String metric) {
        if (metric.equals("streak")) return streak(u.activeDays);
        long n = 0;
        for (Map<String, Long> m : u.daily.values()) n += m.getOrDefault(metric, 0L);
        return n;
    }

    long sum(User u, String metric, LocalDate from, LocalDate to) {
        long n = 0;
        for (Map.Entry<LocalDate, Map<String, Long>> e : u.daily.entrySet()) {
            if (!e.getKey().isBefore(from) && !e.getKey().isAfter(to)) n += e.getValue().getOrDefault(metric, 0L);
        }
        return n;
    }

    Map<String, Object> progress(User u, String lang) {
        JsonArray levels = content.root.getAsJsonArray("levels");
        int level = 0;
        for (int i = 0; i < levels.size(); i++) if (u.kp >= levels.get(i).getAsJsonObject().get("from").getAsLong()) level = i;
        JsonObject l = levels.get(level).getAsJsonObject();
        long to = level + 1 < levels.size() ? levels.get(level + 1).getAsJsonObject().get("from").getAsLong() : l.get("from").getAsLong();
        List<Object> days = new ArrayList<>();
        LocalDate monday = today().with(DayOfWeek.MONDAY);
        for (int i = 0; i < 7; i++) {
            LocalDate d = monday.plusDays(i);
            days.add(Server.map("date", d.toString(), "dayOfWeek", d.getDayOfWeek().name(),
                    "hasStreak", u.activeDays.contains(d) && !u.jokerDays.contains(d), "jokerUsed", u.jokerDays.contains(d)));
        }
        int hearts = hearts(u);
        return Server.map("dailyStreaks", days, "daysInStreak", streak(u.activeDays), "hearts", hearts, "jokers", u.jokers,
                "knowledgePoints", u.kp, "levelPointsFrom", l.get("from").getAsLong(), "levelPointsTo", to,
                "heartAvailableAt", hearts < MAX_HEARTS ? iso(u.heartsAt.plus(HEART_REGEN)) : null,
                "levelName", Content.tr(l.get("name"), lang), "knowledgePointsLevel", level + 1);
    }

    void refill(User u) {
        if (u.freeRefillUsed) throw new Server.Err(409, "error.refill.used");
        u.freeRefillUsed = true;
        u.hearts = MAX_HEARTS;
        u.heartsAt = Instant.now();
    }

    // ---- quizzes, challenges and review ----

    /** Grades the answered questions of one quiz (scope "quiz:", "story:", "challenge:" or the review session). */
    Map<String, Object> submit(User u, QuizRecord rec, List<JsonObject> questions, JsonArray answered, boolean review) {
        if (hearts(u) == 0 && !unlimited(u)) throw new Server.Err(403, "error.hearts.empty");
        Map<UUID, JsonObject> byId = new HashMap<>();
        for (JsonObject q : questions) byId.put(Content.id(q), q);
        for (JsonElement e : answered == null ? new JsonArray() : answered) {
            JsonObject dto = e.getAsJsonObject();
            JsonObject q;
            try {
                q = byId.get(UUID.fromString(Server.str(dto, "questionId")));
            } catch (IllegalArgumentException ex) {
                q = null;
            }
            if (q == null) throw new Server.Err(400, "error.question.unknown");
            UUID qid = Content.id(q);
            JsonArray given = dto.has("answers") && dto.get("answers").isJsonArray() ? dto.getAsJsonArray("answers") : new JsonArray();
            boolean correct = content.judge(q, given);
            Answered a = rec.answered.computeIfAbsent(qid, k -> new Answered());
            if (correct) {
                if (!a.everCorrect) {
                    long kp = Content.flag(q, "bonus") ? 20 : 10;
                    rec.kp += kp;
                    points(u, kp);
                    count(u, "correctAnswers", 1);
                }
                a.everCorrect = true;
                rec.streak++;
            } else {
                loseHeart(u);
                rec.streak = 0;
            }
            a.correct = correct;
            a.answers = given;
            Object[] r = u.review.get(qid);
            if (review && r != null) {
                int bucket = correct ? Math.min(3, (Integer) r[0] + 1) : 0;
                u.review.put(qid, new Object[]{bucket, Instant.now().plus(Duration.ofDays(REVIEW_DAYS[bucket]))});
            } else if (!review && (r == null || !correct)) {
                u.review.put(qid, new Object[]{correct ? 1 : 0, Instant.now().plus(Duration.ofDays(correct ? 7 : 0))});
            }
            rec.modified = Instant.now();
            activity(u);
        }
        return summary(u, rec, questions, review);
    }

    /** QuizProgress of a quiz record: bonus questions do not count, and every question of a review session does. */
    Map<String, Object> summary(User u, QuizRecord rec, List<JsonObject> questions, boolean review) {
        List<JsonObject> regular = review ? questions : Content.regular(questions);
        int done = 0, right = 0;
        for (JsonObject q : regular) {
            Answered a = rec.answered.get(Content.id(q));
            if (a != null) {
                done++;
                if (a.correct) right++;
            }
        }
        boolean finished = done == regular.size();
        if (finished && rec.finished == null && done > 0) rec.finished = Instant.now();
        float rate = done == 0 ? 0f : (float) right / done;
        boolean bonus = finished && rate >= 0.8f;
        return Server.map("isBonusQuestionsUnlocked", bonus, "successRate", rate, "quizStreak", rec.streak,
                "isFinished", finished, "hearts", hearts(u), "earnedKnowledgePoints", rec.kp,
                "currentProgress", regular.isEmpty() ? 0f : (float) done / regular.size(), "currentMilestone", null,
                "unlockBonusQuestions", bonus, "isSessionFinished", finished, "numberOfQuestionsInSession", regular.size(),
                "remainingReviewQuestions", dueReview(u).size(), "reviewedQuestionInSession", review ? done : 0);
    }

    QuizRecord record(User u, String scope) {
        return u.quizzes.computeIfAbsent(scope, k -> new QuizRecord());
    }

    /** QuizStatus of a playlist quiz or story quiz (scope "quiz:id" or "story:id"), or null when never started. */
    Map<String, Object> quizStatus(User u, String scope) {
        QuizRecord rec = u.quizzes.get(scope);
        if (rec == null) return null;
        UUID id = UUID.fromString(scope.substring(scope.indexOf(':') + 1));
        boolean story = scope.startsWith("story:");
        List<JsonObject> regular = Content.regular(content.questionsOf(content.byId.get(id)));
        int done = 0, right = 0;
        for (JsonObject q : regular) {
            Answered a = rec.answered.get(Content.id(q));
            if (a != null) {
                done++;
                if (a.correct) right++;
            }
        }
        return Server.map("progress", regular.isEmpty() ? 0f : (float) done / regular.size(),
                "progressState", rec.finished != null ? "done" : done > 0 ? "started" : "none",
                "quizId", id, "storyId", story ? id : null,
                "isBonusQuestionsUnlocked", rec.finished != null && right >= 0.8 * regular.size(),
                "modifiedAt", iso(rec.modified), "finishedAt", iso(rec.finished),
                "numberOfAnsweredQuestions", done, "numberOfQuestions", regular.size());
    }

    List<Object> quizStatuses(User u, String prefix, Instant newerThan) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, QuizRecord> e : u.quizzes.entrySet()) {
            if (e.getKey().startsWith(prefix) && (newerThan == null || e.getValue().modified.isAfter(newerThan))) {
                list.add(quizStatus(u, e.getKey()));
            }
        }
        return list;
    }

    /** The answered questions of a quiz in the shape of the app's Question model. */
    List<Object> answeredQuestions(User u, String scope) {
        List<Object> list = new ArrayList<>();
        QuizRecord rec = u.quizzes.get(scope);
        if (rec == null) return list;
        UUID owner = UUID.fromString(scope.substring(scope.indexOf(':') + 1));
        for (Map.Entry<UUID, Answered> e : rec.answered.entrySet()) {
            JsonObject q = content.byId.get(e.getKey());
            List<Object> answers = new ArrayList<>();
            JsonArray given = e.getValue().answers;
            for (int i = 0; i < given.size(); i++) {
                JsonObject a = given.get(i).getAsJsonObject();
                answers.add(Server.map("answerId", Server.str(a, "id"), "isAnsweredCorrectly", e.getValue().correct,
                        "isLast", i == given.size() - 1, "order", a.has("order") && !a.get("order").isJsonNull() ? a.get("order").getAsLong() : null,
                        "pairId", Server.str(a, "pairId").isEmpty() ? null : Server.str(a, "pairId"),
                        "value", Server.str(a, "value").isEmpty() ? null : Server.str(a, "value")));
            }
            list.add(Server.map("id", UUID.nameUUIDFromBytes((u.id + scope + e.getKey()).getBytes(StandardCharsets.UTF_8)),
                    "isBonusQuestion", Content.flag(q, "bonus"), "questionId", e.getKey(),
                    "challengeId", scope.startsWith("challenge:") ? owner : null, "questionType", q.get("type").getAsString(),
                    "quizId", scope.startsWith("quiz:") ? owner : null, "userId", u.id,
                    "storyId", scope.startsWith("story:") ? owner : null, "answers", answers));
        }
        return list;
    }

    // Daily challenges: two of the data file's challenges per day, each day's copy with its own id.

    List<JsonObject> challengesOn(LocalDate day) {
        List<JsonObject> all = content.challenges, list = new ArrayList<>();
        int n = all.size();
        for (int i = 0; i < Math.min(2, n); i++) list.add(all.get((int) ((day.toEpochDay() * 2 + i) % n)));
        return list;
    }

    static UUID challengeId(JsonObject ch, LocalDate day) {
        return UUID.nameUUIDFromBytes(("challenge:" + ch.get("key").getAsString() + ":" + day).getBytes(StandardCharsets.UTF_8));
    }

    /** The challenge template and its day for a challenge id of the last week, today or tomorrow. */
    Object[] challenge(UUID id) {
        for (LocalDate d = today().plusDays(1); !d.isBefore(today().minusDays(7)); d = d.minusDays(1)) {
            for (JsonObject ch : challengesOn(d)) if (challengeId(ch, d).equals(id)) return new Object[]{ch, d};
        }
        throw new Server.Err(404, "error.challenge.notFound");
    }

    List<Object> challengeList(User u, LocalDate day, Content.View v) {
        String lang = v.lang();
        List<Object> list = new ArrayList<>();
        int streak = streak(u.challengeDays);
        for (JsonObject ch : challengesOn(day)) {
            UUID id = challengeId(ch, day);
            QuizRecord rec = u.quizzes.get("challenge:" + id);
            JsonObject cat = content.byId.get(Content.uuid(ch.get("category").getAsString()));
            list.add(Server.map("id", id, "title", Content.tr(ch.get("title"), lang), "image", Content.media(v, "img", ch),
                    "slogan", Content.tr(ch.get("slogan"), lang), "finished", rec != null && rec.finished != null,
                    "nextStreak", streak + 1, "categoryId", Content.id(cat), "levelNumber", ch.get("level").getAsInt(),
                    "currentStreak", streak, "categoryName", cat.get("name").getAsString(),
                    "categoryTitle", Content.tr(cat.get("title"), lang), "knowledgePoints", ch.get("knowledgePoints").getAsInt()));
        }
        return list;
    }

    Map<String, Object> challengeAnswers(User u, UUID id, JsonArray answered) {
        Object[] c = challenge(id);
        if (((LocalDate) c[1]).isAfter(today())) throw new Server.Err(403, "error.challenge.locked");
        JsonObject ch = (JsonObject) c[0];
        QuizRecord rec = record(u, "challenge:" + id);
        boolean wasFinished = rec.finished != null;
        Map<String, Object> result = submit(u, rec, content.questionsOf(ch), answered, false);
        if (!wasFinished && rec.finished != null) {
            // The challenge gives its knowledgePoints in all: what its answers have not yet earned.
            long kp = ch.get("knowledgePoints").getAsLong() - rec.kp;
            rec.kp += kp;
            points(u, kp);
            count(u, "challenges", 1);
            u.challengeDays.add(today());
            result.put("earnedKnowledgePoints", rec.kp);
        }
        return result;
    }

    // Review: answered questions come back after 0, 7, 14 and 30 days.

    List<UUID> dueReview(User u) {
        List<UUID> due = new ArrayList<>();
        for (Map.Entry<UUID, Object[]> e : u.review.entrySet()) {
            if (!((Instant) e.getValue()[1]).isAfter(Instant.now())) due.add(e.getKey());
        }
        return due;
    }

    List<UUID> reviewSession(User u) {
        if (u.reviewSession == null || u.reviewRecord.answered.keySet().containsAll(u.reviewSession)) {
            List<UUID> due = dueReview(u);
            u.reviewSession = new ArrayList<>(due.subList(0, Math.min(10, due.size())));
            u.reviewRecord = new QuizRecord();
        }
        return u.reviewSession;
    }

    List<JsonObject> reviewQuestions(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (UUID id : reviewSession(u)) list.add(content.byId.get(id));
        return list;
    }

    Map<String, Object> reviewProgress(User u, JsonArray answered) {
        List<JsonObject> qs = reviewQuestions(u);
        return answered == null ? summary(u, u.reviewRecord, qs, true) : submit(u, u.reviewRecord, qs, answered, true);
    }

    Map<String, Object> reviewCount(User u) {
        long[] buckets = new long[4];
        for (Object[] r : u.review.values()) buckets[(Integer) r[0]]++;
        return Server.map("due", dueReview(u).size(), "days7", buckets[1], "days14", buckets[2], "days30", buckets[3],
                "total", u.review.size());
    }

    // ---- missions, badges, leagues ----

    Map<String, Object> dailyMissions(User u, String lang) {
        List<Object> tasks = new ArrayList<>();
        for (JsonElement e : content.root.getAsJsonArray("dailyMissions")) {
            JsonObject t = e.getAsJsonObject();
            long required = t.get("required").getAsLong();
            long done = sum(u, t.get("taskType").getAsString(), today(), today());
            tasks.add(Server.map("completedItems", Math.min(done, required), "requiredItems", required,
                    "task", t.get("task").getAsString(), "taskType", t.get("taskType").getAsString(),
                    "title", Content.tr(t.get("title"), lang)));
        }
        return Server.map("tasks", tasks);
    }

    Map<String, Object> monthlyMission(User u, String lang, String base) {
        JsonObject m = content.root.getAsJsonObject("monthlyMission");
        LocalDate first = today().withDayOfMonth(1);
        long goal = m.get("goal").getAsLong(), progress = sum(u, m.get("metric").getAsString(), first, today());
        UUID id = Content.uuid(m.get("key").getAsString());
        return Server.map("missionId", id, "goal", goal, "month", first.getMonthValue(), "year", first.getYear(),
                "progress", Math.min(progress, goal), "title", Content.tr(m.get("title"), lang),
                "subtitle", Content.tr(m.get("subtitle"), lang), "imageUrl", base + "/media/img/" + id + ".png",
                "status", progress >= goal ? "completed" : "inProgress", "requiredStatus", "completed", "position", 1);
    }

    List<Object> badges(User u, String lang, String base) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : content.root.getAsJsonArray("badges")) {
            JsonObject b = e.getAsJsonObject();
            list.add(Server.map("iconUrl", base + "/media/img/" + Content.uuid(b.get("key").getAsString()) + ".png",
                    "title", Content.tr(b.get("title"), lang), "subtitle", Content.tr(b.get("subtitle"), lang),
                    "count", total(u, b.get("metric").getAsString()), "label", Content.tr(b.get("label"), lang)));
        }
        return list;
    }

    List<String> leagueNames() {
        List<String> names = new ArrayList<>();
        for (JsonElement e : content.root.getAsJsonArray("leagues")) names.add(e.getAsString());
        return names;
    }

    private List<User> standings(int league, LocalDate monday) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.league == league) list.add(u);
        list.sort((a, b) -> Long.compare(sum(b, "knowledgePoints", monday, monday.plusDays(6)), sum(a, "knowledgePoints", monday, monday.plusDays(6))));
        return list;
    }

    private static int moveCount(int size) {
        return Math.min(3, size / 3);
    }

    /** At each new week, the best of every league move up and the last move down. */
    void rollLeagues() {
        List<String> names = leagueNames();
        while (leagueWeek < week(today())) {
            LocalDate monday = today().with(DayOfWeek.MONDAY);
            while (week(monday) > leagueWeek) monday = monday.minusWeeks(1);
            Map<User, Integer> moves = new HashMap<>();
            for (int l = 0; l < names.size(); l++) {
                List<User> s = standings(l, monday);
                int moveCount = moveCount(s.size());
                for (int i = 0; i < s.size(); i++) {
                    User u = s.get(i);
                    u.lastLeagueName = names.get(l);
                    u.lastLeaguePosition = i + 1;
                    boolean up = i < moveCount && l + 1 < names.size() && sum(u, "knowledgePoints", monday, monday.plusDays(6)) > 0;
                    boolean down = i >= s.size() - moveCount && l > 0 && !up;
                    moves.put(u, up ? 1 : down ? -1 : 0);
                    u.playerProgress = up ? "promoted" : down ? "demoted" : "stay";
                }
            }
            moves.forEach((u, d) -> u.league += d);
            leagueWeek = week(monday.plusWeeks(1));
        }
    }

    Map<String, Object> league(User u, String base) {
        rollLeagues();
        LocalDate monday = today().with(DayOfWeek.MONDAY);
        List<User> s = standings(u.league, monday);
        List<Object> players = new ArrayList<>();
        UUID leagueId = UUID.nameUUIDFromBytes(("league:" + u.league + ":" + week(monday)).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < s.size(); i++) {
            User p = s.get(i);
            players.add(Server.map("currentLeagueId", leagueId,
                    "id", UUID.nameUUIDFromBytes((p.id + week(monday)).getBytes(StandardCharsets.UTF_8)), "isBot", false,
                    "points", sum(p, "knowledgePoints", monday, monday.plusDays(6)), "username", p.publicName,
                    "weekNumber", monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), "profileImage", p.profileImage,
                    "rank", i + 1, "userId", p.id));
        }
        List<String> names = leagueNames();
        int moveCount = moveCount(s.size());
        return Server.map("botCount", 0, "demotionCount", u.league > 0 ? moveCount : 0,
                "endDate", iso(monday.plusWeeks(1).atStartOfDay(ZoneOffset.UTC).toInstant()), "id", leagueId.toString(),
                "lastLeagueName", u.lastLeagueName, "lastLeaguePosition", u.lastLeaguePosition, "maxSize", 30,
                "name", names.get(u.league), "playerProgress", u.playerProgress, "playerCount", s.size(),
                "promotionCount", u.league + 1 < names.size() ? moveCount : 0,
                "startDate", iso(monday.atStartOfDay(ZoneOffset.UTC).toInstant()), "players", players);
    }
}
