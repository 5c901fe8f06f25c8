// Backend replacement (a stand-in for the app's server): routes for pending tasks, questionnaires, answers, confirming, attendee code.
package backend;

import backend.Model.*;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PendingRoutes {
    private PendingRoutes() {
    }

    static void register(Router r) {
        r.get("answer/pending/all", PendingRoutes::pending);
        r.get("answer/{answerId}/questions/v4", PendingRoutes::questionnaire);
        r.post("answer/process360", PendingRoutes::answer);
        r.get("feedback/{feedbackId}/questions", PendingRoutes::confirmQuestions);
        r.patch("feedback/{feedbackId}/confirm", PendingRoutes::confirm);
        r.post("feedback/attend/accesscode", PendingRoutes::attend);
    }

    /** My open tasks; 204 when there are none (only then does the client show its empty text). */
    static Reply pending(Req q) {
        JsonArray rows = q.s.pendingFor(q.me);
        return rows.size() == 0 ? Reply.noContent() : Reply.json(rows);
    }

    /** 404 for an unknown answer, 403 unless it is mine. */
    static Answer myAnswer(Req q, int id) {
        Answer a = q.s.answer(id);
        if (a == null) throw Reply.fail(404);
        if (a.userId != q.me.id) throw Reply.fail(403);
        return a;
    }

    /** The questionnaire of one of my feedback answers, texts in my language; "answer" = a stored value (History's "my answers"). */
    static Reply questionnaire(Req q) {
        Answer a = myAnswer(q, q.id("answerId"));
        Feedback f = q.s.feedback(a.feedbackId);
        if (f == null) return Reply.status(404);                        // 360 answers have their own route
        JsonArray questions = f.kind.equals("question") ? custom(q.s, f, q.lang()) : catalogue(q.s, q.s.clustersOf(f), q.lang());
        for (JsonElement x : questions) {
            JsonElement v = a.values.get(((JsonObject) x).get("id").getAsString());
            if (v != null) ((JsonObject) x).add("answer", v);
        }
        JsonObject o = new JsonObject();
        o.addProperty("introText", intro(q.s, f, a, q.lang()));
        o.add("questions", questions);
        return Reply.json(o);
    }

    private static String intro(State s, Feedback f, Answer a, String lang) {
        switch (f.kind) {
            case "meeting": return "Please evaluate the meeting " + f.meetingName + ".";
            case "training": return "Please evaluate the training " + f.trainingName + ".";
            case "question": return "";
            default:
                int e = a.evaluatedPersonId > 0 ? a.evaluatedPersonId : f.evaluatedPersonId;
                String about = e == a.userId ? "yourself" : e > 0 ? s.userName(e) : s.departmentName(f.departments.isEmpty() ? 0 : f.departments.get(0));
                return s.clusterNames(f.clusterIds, lang) + ": please evaluate " + about + ".";
        }
    }

    /** Questionnaire rows of catalogue questions: layout sets by option_set_id (the catalogue's "o" items). */
    static JsonArray catalogue(State s, List<Integer> clusterIds, String lang) {
        JsonArray out = new JsonArray();
        for (int c : clusterIds)
            for (Question x : s.questionsOf(c)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", x.id);
                o.addProperty("content", Model.tr(x.content, lang));
                o.addProperty("option_set_type", x.optionSetType);
                o.addProperty("option_set_id", x.optionSetId);
                out.add(o);
            }
        return out;
    }

    /** Questionnaire rows of a custom question and its children, each with its own option_set. */
    static JsonArray custom(State s, Feedback f, String lang) {
        JsonArray out = new JsonArray();
        for (CustomQuestion c : customOf(s, f)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("content", Model.tr(c.content, lang));
            o.addProperty("option_set_type", "custom");
            o.add("option_set", optionSet(c));
            out.add(o);
        }
        return out;
    }

    /** The feedback's custom question, then its children. */
    private static List<CustomQuestion> customOf(State s, Feedback f) {
        List<CustomQuestion> out = new ArrayList<>();
        CustomQuestion parent = s.customQuestion(f.questionId);
        if (parent == null) return out;
        out.add(parent);
        for (CustomQuestion c : s.customQuestions) if (c.parentId == parent.id) out.add(c);
        return out;
    }

    private static JsonElement optionSet(CustomQuestion c) {
        if (c.optionSet != null) return c.optionSet;
        JsonObject free = new JsonObject();
        free.addProperty("freeText", true);
        return free;
    }

    /** Every task type: my values {"<questionId>": value}, one for each question asked; the task leaves the pending list, the values count in the reports. */
    static Reply answer(Req q) {
        Answer a = myAnswer(q, q.num("answer_id"));
        if (a.answered()) return Reply.status(400);
        List<String> asked = new ArrayList<>();
        if (a.process360Id > 0) {
            Participant p = q.s.participant(a.process360Id);
            if (p == null || p.processStatus != 3) return Reply.status(400);
            for (JsonElement x : catalogue(q.s, q.s.process(p.processId).clusterIds, "en")) asked.add(((JsonObject) x).get("id").getAsString());
        } else {
            Feedback f = q.s.feedback(a.feedbackId);
            if (f == null || f.expired() || !f.confirmed()) return Reply.status(400);
            JsonArray questions = f.kind.equals("question") ? custom(q.s, f, "en") : catalogue(q.s, q.s.clustersOf(f), "en");
            for (JsonElement x : questions) asked.add(((JsonObject) x).get("id").getAsString());
        }
        JsonElement given = q.inner("questions_answers");
        if (!given.isJsonObject()) return Reply.status(400);
        Map<String, JsonElement> values = new HashMap<>();
        for (String id : asked) {
            JsonElement v = given.getAsJsonObject().get(id);
            if (v == null || !v.isJsonPrimitive()) return Reply.status(400);
            values.put(id, v);
        }
        a.values = values;
        a.answerDate = Dates.format(Dates.today());
        a.statu = 5;
        return Reply.noContent();
    }

    /** 404 for an unknown request, 403 unless I am the one to confirm it. */
    private static Feedback confirmable(Req q) {
        Feedback f = q.s.feedback(q.id("feedbackId"));
        if (f == null) throw Reply.fail(404);
        if (f.confirmerId != q.me.id) throw Reply.fail(403);
        return f;
    }

    /** The questions of a request I am to confirm, with every language's text. */
    static Reply confirmQuestions(Req q) {
        Feedback f = confirmable(q);
        Gson gson = new Gson();
        JsonArray out = new JsonArray();
        for (CustomQuestion c : customOf(q.s, f)) out.add(confirmItem(gson.toJsonTree(c.content), optionSet(c)));
        if (!f.kind.equals("question"))
            for (int c : q.s.clustersOf(f))
                for (Question x : q.s.questionsOf(c)) {
                    JsonArray options = new JsonArray();
                    OptionSet os = q.s.optionSet(x.optionSetId);
                    if (os != null)
                        for (Option op : os.options) {
                            JsonObject o = gson.toJsonTree(op.title).getAsJsonObject();
                            o.addProperty("point", op.point);
                            options.add(o);
                        }
                    else
                        for (String[] op : Reports.options(q.s, x, q.lang())) {
                            JsonObject o = new JsonObject();
                            o.addProperty(q.lang(), op[0]);
                            o.addProperty("point", Integer.parseInt(op[1]));
                            options.add(o);
                        }
                    out.add(confirmItem(gson.toJsonTree(x.content), options));
                }
        return Reply.json(out);
    }

    private static JsonObject confirmItem(JsonElement content, JsonElement optionSet) {
        JsonObject o = new JsonObject();
        o.add("content", content);
        o.add("option_set", optionSet);
        return o;
    }

    /** Confirming hands the asked people their tasks (the pending list shows a request's answers once confirmed); rejecting needs a note and hands out none. */
    static Reply confirm(Req q) {
        Feedback f = confirmable(q);
        if (f.isConfirmed != null || f.expired()) return Reply.status(400);
        boolean confirmed = q.bool("is_confirmed");
        String note = q.str("correction_note").trim();
        if (!confirmed && note.isEmpty()) return Reply.status(400);
        f.isConfirmed = confirmed;
        f.correctionNote = note;
        return Reply.noContent();
    }

    /** Joins the meeting or training of a code: 404 unknown, 403 already in it, 400 closed; else a type 6 task for me. */
    static Reply attend(Req q) {
        String code = q.str("access_code").trim().toUpperCase(Locale.ROOT);
        Feedback f = null;
        for (Feedback x : q.s.feedbacks) if (!code.isEmpty() && code.equals(x.accessCode)) f = x;
        if (f == null) return Reply.status(404);
        if (f.users.contains(q.me.id)) return Reply.status(403);
        if (f.expired()) return Reply.status(400);
        f.users.add(q.me.id);
        Answer a = new Answer();
        a.id = State.nextId(q.s.answers);
        a.feedbackId = f.id;
        a.userId = q.me.id;
        a.type = 6;
        q.s.answers.add(a);
        JsonObject o = new JsonObject();
        o.addProperty("feedback_id", f.id);
        return Reply.json(o);
    }
}
