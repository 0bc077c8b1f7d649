// Stand-in for the app's backend (not served): the content data file, its JSON views and answer checking.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Content {

    /** Language of a request and the base URL the media links point at. */
    record View(String lang, String base) {}

    final JsonObject root;
    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> courses = new ArrayList<>();
    final List<JsonObject> playlists = new ArrayList<>();
    final List<JsonObject> stories = new ArrayList<>();
    final List<JsonObject> challenges = new ArrayList<>();
    /** Every entity (category, course, playlist, playlist quiz, story, challenge, question, answer) by id. */
    final Map<UUID, JsonObject> byId = new HashMap<>();
    final Map<UUID, JsonObject> parent = new HashMap<>();

    Content(Path file) throws IOException {
        root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement c : root.getAsJsonArray("categories")) {
            JsonObject cat = index(c.getAsJsonObject(), null, categories, "category");
            for (JsonElement co : cat.getAsJsonArray("courses")) {
                JsonObject course = index(co.getAsJsonObject(), cat, courses, "course");
                for (JsonElement p : course.getAsJsonArray("playlists")) {
                    JsonObject pl = index(p.getAsJsonObject(), course, playlists, "playlist");
                    if (pl.has("quiz")) {
                        JsonObject quiz = index(pl.getAsJsonObject("quiz"), pl, null, "quiz");
                        questions(quiz.getAsJsonArray("questions"), quiz, 0);
                    }
                    for (JsonElement s : pl.getAsJsonArray("stories")) {
                        JsonObject st = index(s.getAsJsonObject(), pl, stories, "story");
                        questions(st.getAsJsonArray("quiz"), st, st.get("order").getAsLong());
                    }
                }
            }
        }
        for (JsonElement c : root.getAsJsonArray("challenges")) {
            JsonObject ch = index(c.getAsJsonObject(), null, challenges, "challenge");
            questions(ch.getAsJsonArray("questions"), ch, 0);
        }
    }

    static UUID uuid(String key) {
        return UUID.nameUUIDFromBytes(("content:" + key).getBytes(StandardCharsets.UTF_8));
    }

    static UUID id(JsonObject o) {
        return UUID.fromString(o.get("uuid").getAsString());
    }

    private JsonObject index(JsonObject o, JsonObject up, List<JsonObject> list, String kind) {
        UUID id = uuid(o.get("key").getAsString());
        o.addProperty("uuid", id.toString());
        o.addProperty("kind", kind);
        byId.put(id, o);
        if (up != null) parent.put(id, up);
        if (list != null) list.add(o);
        return o;
    }

    private void questions(JsonArray qs, JsonObject owner, long storyOrder) {
        int order = 0;
        for (JsonElement e : qs) {
            JsonObject q = index(e.getAsJsonObject(), owner, null, "question");
            q.addProperty("order", ++order);
            q.addProperty("storyOrder", storyOrder);
            String type = q.get("type").getAsString();
            boolean allCorrect = type.startsWith("pairs") || type.equals("orderItems");
            int i = 0;
            for (JsonElement ae : q.getAsJsonArray("answers")) {
                JsonObject a = ae.getAsJsonObject();
                a.addProperty("key", q.get("key").getAsString() + "/" + i++);
                index(a, q, null, "answer");
                if (!a.has("correct")) a.addProperty("correct", allCorrect);
                if (!a.has("order")) a.addProperty("order", i);
            }
        }
    }

    static String tr(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        return o.has(lang) ? o.get(lang).getAsString() : o.get("en").getAsString();
    }

    static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    JsonObject up(JsonObject o) {
        return parent.get(id(o));
    }

    JsonObject get(UUID id, String what) {
        JsonObject o = id == null ? null : byId.get(id);
        if (o == null || !kind(o).equals(what)) throw new Server.Err(404, "error." + what + ".notFound");
        return o;
    }

    /** category, course, playlist, quiz, story, challenge, question or answer. */
    static String kind(JsonObject o) {
        return o.get("kind").getAsString();
    }

    /** The questions of a playlist quiz, a story or a challenge. */
    List<JsonObject> questionsOf(JsonObject owner) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : owner.getAsJsonArray(kind(owner).equals("story") ? "quiz" : "questions")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static String media(View v, String kind, JsonObject o) {
        return v.base() + "/media/" + kind + "/" + id(o) + (kind.equals("audio") ? ".wav" : ".png");
    }

    // ---- views in the shapes of the app's models ----

    Map<String, Object> onboardingCategory(JsonObject c, View v) {
        return Server.map("title", tr(c.get("title"), v.lang()), "chooserImage", media(v, "img", c),
                "coverImage", media(v, "img", c), "name", c.get("name").getAsString(),
                "visibleInChooser", flag(c, "visibleInChooser"), "id", id(c));
    }

    Map<String, Object> story(JsonObject s, View v) {
        String img = media(v, "img", s);
        return Server.map("id", id(s), "title", tr(s.get("title"), v.lang()), "order", s.get("order").getAsLong(),
                "isTrailer", false, "numberOfStoryQuizQuestions", regular(questionsOf(s)).size(),
                "duration", s.get("duration").getAsLong(), "image", img,
                "imageCopyright", tr(s.get("imageCopyright"), v.lang()), "imageIsRestricted", false,
                "slogan", tr(s.get("slogan"), v.lang()), "audio", media(v, "audio", s), "language", v.lang(),
                "description", tr(s.get("description"), v.lang()), "galleryImage", img, "homepageImage", img,
                "metadata", List.of());
    }

    private List<Object> storyList(JsonObject pl, View v) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : pl.getAsJsonArray("stories")) list.add(story(e.getAsJsonObject(), v));
        return list;
    }

    Map<String, Object> playlist(JsonObject pl, View v) {
        JsonObject quiz = pl.has("quiz") ? pl.getAsJsonObject("quiz") : null;
        return Server.map("id", id(pl), "title", tr(pl.get("title"), v.lang()), "order", pl.get("order").getAsLong(),
                "quiz", quiz == null ? null : Server.map("id", id(quiz), "numberOfQuestions", regular(questionsOf(quiz)).size()),
                "stories", storyList(pl, v), "courseId", id(up(pl)));
    }

    Map<String, Object> playlistDetails(JsonObject pl, View v) {
        JsonObject course = up(pl);
        return Server.map("categoryTitle", tr(up(course).get("title"), v.lang()), "courseTitle", tr(course.get("title"), v.lang()),
                "id", id(pl), "language", v.lang(), "order", pl.get("order").getAsLong(),
                "title", tr(pl.get("title"), v.lang()), "description", tr(pl.get("description"), v.lang()),
                "image", media(v, "img", pl), "stories", storyList(pl, v));
    }

    Map<String, Object> variant(JsonObject course, View v) {
        List<Object> pls = new ArrayList<>();
        for (JsonElement e : course.getAsJsonArray("playlists")) pls.add(playlist(e.getAsJsonObject(), v));
        return Server.map("id", id(course), "isOnboarding", flag(course, "onboarding"), "order", course.get("order").getAsLong(),
                "title", tr(course.get("title"), v.lang()), "playlists", pls);
    }

    /** A playlist quiz (owner = the quiz object) or a story quiz (owner = the story; the quiz has the story's id). */
    Map<String, Object> quiz(JsonObject owner, View v, String finishedAt) {
        boolean story = kind(owner).equals("story");
        JsonObject pl = up(owner);
        JsonObject course = up(pl);
        int quizzes = 0;
        for (JsonElement e : course.getAsJsonArray("playlists")) if (e.getAsJsonObject().has("quiz")) quizzes++;
        List<Object> main = new ArrayList<>(), bonus = new ArrayList<>();
        for (JsonObject q : questionsOf(owner)) (flag(q, "bonus") ? bonus : main).add(question(q, v, !story));
        return Server.map("id", id(owner), "language", v.lang(),
                "title", tr((story ? owner : pl).get("title"), v.lang()), "categoryTitle", tr(up(course).get("title"), v.lang()),
                "courseId", id(course), "courseTitle", tr(course.get("title"), v.lang()),
                "categoryName", up(course).get("name").getAsString(), "finishedAt", finishedAt,
                "image", media(v, "img", story ? owner : pl), "isOnboardingCourse", flag(course, "onboarding"),
                "order", pl.get("order").getAsLong(), "orderInCourse", pl.get("order").getAsLong(),
                "playlistTitle", tr(pl.get("title"), v.lang()), "quizzesCount", quizzes, "skippedAt", null,
                "questions", main, "bonusQuestions", bonus, "bonusQuestionsAvailable", !bonus.isEmpty());
    }

    /** QuizQuestions: type plus payload. Pair items are dealt into two columns, order items are shuffled. */
    Map<String, Object> question(JsonObject q, View v, boolean inPlaylistQuiz) {
        String type = q.get("type").getAsString();
        List<JsonObject> as = new ArrayList<>();
        for (JsonElement e : q.getAsJsonArray("answers")) as.add(e.getAsJsonObject());
        List<JsonObject> shown = new ArrayList<>(as);
        if (type.startsWith("pairs")) {
            int n = as.size() / 2;
            shown.clear();
            for (int i = 0; i < n; i++) {
                shown.add(as.get(2 * i));
                shown.add(as.get(2 * ((i + 1) % n) + 1));
            }
        } else if (type.equals("orderItems")) {
            java.util.Collections.reverse(shown);
        }
        List<Object> answers = new ArrayList<>();
        for (JsonObject a : shown) {
            String mediaType = a.has("media") ? a.get("media").getAsString() : "";
            answers.add(Server.map("id", id(a), "isCorrect", flag(a, "correct"), "longText", tr(a.get("text"), v.lang()),
                    "mediaType", mediaType, "mediaUrl", mediaType.isEmpty() ? "" : media(v, mediaType.equals("audio") ? "audio" : "img", a),
                    "text", tr(a.get("text"), v.lang()), "order", a.get("order").getAsLong()));
        }
        Map<String, Object> payload = Server.map("id", id(q), "audio", flag(q, "audio") ? media(v, "audio", q) : "",
                "explanation", tr(q.get("explanation"), v.lang()), "imageCopyright", "", "isBonus", flag(q, "bonus"),
                "order", q.get("order").getAsLong(), "showInPlaylistQuiz", inPlaylistQuiz,
                "storyOrder", q.get("storyOrder").getAsLong(), "text", tr(q.get("text"), v.lang()), "type", type,
                "image", flag(q, "image") ? media(v, "img", q) : null, "answers", answers);
        return Server.map("type", type, "payload", payload);
    }

    static List<JsonObject> regular(List<JsonObject> qs) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : qs) if (!flag(q, "bonus")) list.add(q);
        return list;
    }

    // ---- answer checking ----

    private JsonObject answer(JsonObject q, JsonObject dto, String field) {
        if (!dto.has(field) || dto.get(field).isJsonNull()) return null;
        try {
            JsonObject a = byId.get(UUID.fromString(dto.get(field).getAsString()));
            return a != null && parent.get(id(a)) == q ? a : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long order(JsonObject o) {
        return o.get("order").getAsLong();
    }

    /** Right or wrong by the question's data, for the answer sets the app's quiz fragments send. */
    boolean judge(JsonObject q, JsonArray given) {
        String type = q.get("type").getAsString();
        if (given == null || given.isEmpty()) return false;
        int total = q.getAsJsonArray("answers").size(), correct = 0;
        for (JsonElement e : q.getAsJsonArray("answers")) if (flag(e.getAsJsonObject(), "correct")) correct++;
        for (JsonElement e : given) {
            JsonObject dto = e.getAsJsonObject();
            JsonObject a = answer(q, dto, "id");
            if (a == null) return false;
            Long at = dto.has("order") && !dto.get("order").isJsonNull() ? dto.get("order").getAsLong() : null;
            if (type.startsWith("pairs")) {
                JsonObject right = answer(q, dto, "pairId");
                if (right == null || order(a) % 2 != 1 || order(right) - order(a) != 1) return false;
            } else if (type.equals("orderItems")) {
                if (at == null || at != order(a)) return false;
            } else if (type.equals("fillInBlanc")) {
                if (!flag(a, "correct") || at == null || at != order(a)) return false;
            } else if (!flag(a, "correct")) {
                return false;
            }
        }
        if (type.equals("orderItems")) return given.size() == total;
        if (type.equals("fillInBlanc")) return given.size() == correct;
        return true;
    }
}
