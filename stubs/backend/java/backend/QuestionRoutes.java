// Backend replacement (a stand-in for the app's server): routes for custom questions.
package backend;

import backend.Model.Answer;
import backend.Model.CustomQuestion;
import backend.Model.Feedback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class QuestionRoutes {
    private QuestionRoutes() {
    }

    static void register(Router r) {
        r.get("question/custom/all", QuestionRoutes::all);
        r.get("question/{id}/childs", QuestionRoutes::childs);
        r.post("question", q -> Reply.json(item(q.s, save(q, new CustomQuestion()))));
        r.put("question/{id}", q -> Reply.json(item(q.s, save(q, mine(q, q.id("id"))))));
        r.delete("question/{id}", QuestionRoutes::delete);
        r.get("user/{userId}/people/all/count", QuestionRoutes::count);
    }

    /** My top-level questions; 204 when there are none. */
    static Reply all(Req q) {
        JsonArray out = new JsonArray();
        for (CustomQuestion c : q.s.customQuestions)
            if (c.creatorId == q.me.id && c.parentId == 0) out.add(item(q.s, c));
        return out.size() == 0 ? Reply.noContent() : Reply.json(out);
    }

    /** The connected questions of one of mine; [] when none. */
    static Reply childs(Req q) {
        int id = mine(q, q.id("id")).id;
        JsonArray out = new JsonArray();
        for (CustomQuestion c : q.s.customQuestions) if (c.parentId == id) out.add(item(q.s, c));
        return Reply.json(out);
    }

    /** 404 for an unknown question, 403 unless I wrote it. */
    private static CustomQuestion mine(Req q, int id) {
        CustomQuestion c = q.s.customQuestion(id);
        if (c == null) throw Reply.fail(404);
        if (c.creatorId != q.me.id) throw Reply.fail(403);
        return c;
    }

    /**
     * Texts {lang: text} (at least one) and options [{point 1..6, lang: text}] (2 to 6, points unique)
     * or {"freeText": true}, both as JSON text; parent_id one of my top-level questions. A new question is added
     * for power employees only; an edit without parent_id keeps the parent.
     */
    private static CustomQuestion save(Req q, CustomQuestion c) {
        if (!q.me.isPower()) throw Reply.fail(403);
        JsonElement content = q.inner("content"), options = q.inner("option_set");
        Map<String, String> texts = new LinkedHashMap<>();
        if (!content.isJsonObject()) throw Reply.fail(400);
        for (Map.Entry<String, JsonElement> e : content.getAsJsonObject().entrySet())
            if (e.getValue().isJsonPrimitive() && !e.getValue().getAsString().trim().isEmpty()) texts.put(e.getKey(), e.getValue().getAsString().trim());
        if (texts.isEmpty()) throw Reply.fail(400);
        if (options.isJsonObject()) {
            if (!options.getAsJsonObject().has("freeText")) throw Reply.fail(400);
        } else {
            Set<Integer> points = new TreeSet<>();
            if (!options.isJsonArray()) throw Reply.fail(400);
            for (JsonElement o : options.getAsJsonArray()) {
                int p = o.isJsonObject() && o.getAsJsonObject().has("point") ? o.getAsJsonObject().get("point").getAsInt() : 0;
                if (p < 1 || p > 6 || !points.add(p) || o.getAsJsonObject().size() < 2) throw Reply.fail(400);
            }
            if (points.size() < 2) throw Reply.fail(400);
        }
        int parent = q.has("parent_id") ? q.num("parent_id") : c.parentId;
        if (parent > 0 && (parent == c.id || mine(q, parent).parentId != 0)) throw Reply.fail(400);
        if (c.id == 0) {
            c.id = State.nextId(q.s.customQuestions);
            c.creatorId = q.me.id;
            q.s.customQuestions.add(c);
        }
        c.content = texts;
        c.optionSet = options;
        c.parentId = parent;
        return c;
    }

    /** 403 when it or one of its connected questions has answers (custom ids share the range of catalogue ones, so only answers to question feedbacks count); else gone with its connected questions. */
    static Reply delete(Req q) {
        CustomQuestion c = mine(q, q.id("id"));
        List<CustomQuestion> gone = new ArrayList<>();
        for (CustomQuestion x : q.s.customQuestions) if (x == c || x.parentId == c.id) gone.add(x);
        for (Answer a : q.s.answers) {
            Feedback f = q.s.feedback(a.feedbackId);
            if (f == null || !f.kind.equals("question")) continue;
            for (CustomQuestion x : gone)
                if ((f.questionId == x.id || f.questionId == x.parentId) && a.values.containsKey(String.valueOf(x.id))) return Reply.status(403);
        }
        q.s.customQuestions.removeAll(gone);
        return Reply.noContent();
    }

    /** How many people the whole organisation is. */
    static Reply count(Req q) {
        if (q.id("userId") != q.me.id) return Reply.status(403);
        JsonObject o = new JsonObject();
        o.addProperty("count", q.s.users.size());
        return Reply.json(o);
    }

    /** A row of my questions or of their connected ones. */
    static JsonObject item(State s, CustomQuestion c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        JsonObject content = new JsonObject();
        c.content.forEach(content::addProperty);
        o.add("content", content);
        o.add("option_set", c.optionSet);
        o.addProperty("parent_id", c.parentId);
        int children = 0;
        for (CustomQuestion x : s.customQuestions) if (x.parentId == c.id) children++;
        o.addProperty("child_count", children);
        return o;
    }
}
