// Backend replacement (a stand-in for the app's server): routes for history, feedback reports, participants.
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HistoryRoutes {
    private HistoryRoutes() {
    }

    static void register(Router r) {
        r.get("history", q -> Reply.json(rows(q.s, q.me, q.lang())));
        r.post("history/sub", q -> Reply.json(rows(q.s, ReportRoutes.viewableUser(q, q.num("user_id")), q.lang())));
        r.delete("feedback/{feedbackId}", HistoryRoutes::delete);
        r.get("answer/{answerId}/undo", HistoryRoutes::undo);
        r.get("feedback/{feedbackId}/attendees", HistoryRoutes::attendees);
        r.post("feedback/{feedbackId}/attendee/delete", HistoryRoutes::removeAttendee);
        r.post("feedback/{feedbackId}/add/user", HistoryRoutes::addUsers);
        r.get("feedback/{feedbackId}/v2/reports", HistoryRoutes::report);
        r.get("feedback/{feedbackId}/report/excel", HistoryRoutes::excel);
    }

    /** The user's answer in a feedback, or null. */
    static Answer answerOf(State s, Feedback f, int userId) {
        for (Answer a : s.answersOf(f)) if (a.userId == userId) return a;
        return null;
    }

    /** A feedback is in a user's history when they asked for it, it is about them, or they answer it (once confirmed). */
    static boolean involves(State s, Feedback f, int userId) {
        return f.creatorId == userId || f.evaluatedPersonId == userId || (f.confirmed() && answerOf(s, f, userId) != null);
    }

    /** The user's history rows, newest first. */
    static JsonArray rows(State s, User u, String lang) {
        List<Feedback> list = new ArrayList<>();
        for (Feedback f : s.feedbacks) if (involves(s, f, u.id)) list.add(f);
        list.sort((a, b) -> a.sendDate.equals(b.sendDate) ? b.id - a.id : b.sendDate.compareTo(a.sendDate));
        JsonArray out = new JsonArray();
        for (Feedback f : list) {
            Answer a = answerOf(s, f, u.id);
            CustomQuestion c = f.kind.equals("question") ? s.customQuestion(f.questionId) : null;
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("statu", a != null ? a.statu : f.statu);
            o.addProperty("send_date", f.sendDate);
            o.addProperty("expire_date", f.expireDate);
            o.addProperty("answer_date", a != null ? a.answerDate : "");
            o.addProperty("expired", f.expired());
            o.addProperty("edit_rule_passed", f.editRulePassed);
            o.addProperty("creator_id", f.creatorId);
            o.addProperty("creator_name", s.userName(f.creatorId));
            o.addProperty("cluster_name", s.clusterNames(f.clusterIds, lang));
            o.addProperty("question_content", c != null ? Model.tr(c.content, lang) : "");
            o.addProperty("evaluated_person_name", f.evaluatedPersonId > 0 ? s.userName(f.evaluatedPersonId) : "");
            o.addProperty("department_name", f.corporate() ? s.departmentName(f.departments.get(0)) : "");
            o.addProperty("meeting_name", f.meetingName);
            o.addProperty("training_name", f.trainingName);
            o.addProperty("type", f.historyType());
            o.addProperty("answer_id", a != null ? a.id : 0);
            o.addProperty("is_give", f.isGive);
            out.add(o);
        }
        return out;
    }

    private static Feedback feedback(Req q) {
        Feedback f = q.s.feedback(q.id("feedbackId"));
        if (f == null) throw Reply.fail(404);
        return f;
    }

    /** The creator's feedback while it may still be changed (403 otherwise). */
    private static Feedback editable(Req q) {
        Feedback f = feedback(q);
        if (f.creatorId != q.me.id || f.expired() || !f.editRulePassed || f.isGive) throw Reply.fail(403);
        return f;
    }

    /** The creator deletes an unexpired feedback with all its answers (and so its pending rows). */
    static Reply delete(Req q) {
        Feedback f = feedback(q);
        if (f.creatorId != q.me.id || f.expired()) return Reply.status(403);
        q.s.answers.removeIf(a -> a.feedbackId == f.id && a.process360Id == 0);
        q.s.feedbacks.remove(f);
        return Reply.noContent();
    }

    /** Clears my answer to an unexpired feedback, so it is pending again. */
    static Reply undo(Req q) {
        Answer a = q.s.answer(q.id("answerId"));
        if (a == null) return Reply.status(404);
        Feedback f = q.s.feedback(a.feedbackId);
        if (a.userId != q.me.id || !a.answered() || a.process360Id != 0 || f == null || f.expired()) return Reply.status(403);
        a.answerDate = "";
        a.values.clear();
        a.statu = 0;
        return Reply.noContent();
    }

    /** The people asked, for the feedbacks in my history or in the history of someone below me. */
    static Reply attendees(Req q) {
        Feedback f = feedback(q);
        boolean ok = involves(q.s, f, q.me.id);
        for (User u : q.s.subordinates(q.me.id)) ok |= involves(q.s, f, u.id);
        if (!ok) return Reply.status(403);
        boolean status = q.queryParam("with_answer_status").equals("true");
        JsonArray out = new JsonArray();
        for (Answer a : q.s.answersOf(f)) {
            User u = q.s.user(a.userId);
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("user", u.name);
            o.add("parents", AccountRoutes.ids(u.parents));
            if (status) o.addProperty("answered", a.answered());
            out.add(o);
        }
        return Reply.json(out);
    }

    /** {"user_id"} leaves the feedback. */
    static Reply removeAttendee(Req q) {
        Feedback f = editable(q);
        Answer a = answerOf(q.s, f, q.num("user_id"));
        if (a == null) return Reply.status(404);
        q.s.answers.remove(a);
        f.users.remove(Integer.valueOf(a.userId));
        return Reply.noContent();
    }

    /** {"users": "[42]"} each get the evaluation (404 for an unknown user; people already in it are skipped). */
    static Reply addUsers(Req q) {
        Feedback f = editable(q);
        List<Integer> ids = q.ints("users");
        if (ids.isEmpty()) return Reply.status(400);
        for (int id : ids) if (q.s.user(id) == null) return Reply.status(404);
        for (int id : ids) {
            if (answerOf(q.s, f, id) != null) continue;
            Answer a = new Answer();
            a.id = State.nextId(q.s.answers);
            a.feedbackId = f.id;
            a.userId = id;
            a.evaluatedPersonId = f.evaluatedPersonId;
            a.type = f.historyType() == 3 ? 6 : 1;
            q.s.answers.add(a);
            if (!f.users.contains(id)) f.users.add(id);
        }
        return Reply.noContent();
    }

    /** Who may see a report: the creator, the person evaluated and those above them, attendees of meetings, trainings and questions; 404 until released (meetings and trainings show their results so far). */
    private static Feedback readable(Req q) {
        Feedback f = feedback(q);
        boolean ok = f.creatorId == q.me.id || (f.evaluatedPersonId > 0 && q.s.mayView(q.me, f.evaluatedPersonId))
                || ((f.historyType() == 3 || f.kind.equals("question")) && answerOf(q.s, f, q.me.id) != null);
        if (!ok) throw Reply.fail(403);
        if (!f.released() && f.historyType() != 3) throw Reply.fail(404);
        return f;
    }

    /** The custom question asked and the questions connected to it. */
    private static List<CustomQuestion> asked(State s, Feedback f) {
        List<CustomQuestion> out = new ArrayList<>();
        for (CustomQuestion c : s.customQuestions) if (c.id == f.questionId || (f.questionId > 0 && c.parentId == f.questionId)) out.add(c);
        return out;
    }

    /** {"a": answered, "t": asked}. */
    private static JsonObject counts(int a, int t) {
        JsonObject o = new JsonObject();
        o.addProperty("a", a);
        o.addProperty("t", t);
        return o;
    }

    /** A copy of texts per language (and the option's "point"), with the reader's language filled in from the fallback. */
    private static JsonObject texts(JsonObject o, String lang) {
        Map<String, String> m = new HashMap<>();
        for (String k : o.keySet()) if (!k.equals("point")) m.put(k, o.get(k).getAsString());
        JsonObject out = o.deepCopy();
        if (!out.has(lang)) out.addProperty(lang, Model.tr(m, lang));
        return out;
    }

    /** The report of one feedback in the shape of its kind: custom question, 360 (a person), or meeting/training and corporate. */
    static Reply report(Req q) {
        Feedback f = readable(q);
        State s = q.s;
        List<Answer> answers = s.answersOf(f);
        int answered = 0;
        for (Answer a : answers) if (a.answered()) answered++;
        JsonObject out = new JsonObject(), report = new JsonObject(), p = new JsonObject();
        JsonArray questions = new JsonArray();
        if (f.kind.equals("question")) {
            out.addProperty("cluster_id", "");
            for (CustomQuestion c : asked(s, f)) {
                JsonObject qj = new JsonObject();
                qj.addProperty("id", c.id);
                qj.add("content", texts(Reply.OUT.toJsonTree(c.content).getAsJsonObject(), q.lang()));
                JsonArray options = new JsonArray();
                if (!c.freeText()) for (JsonElement o : c.optionSet.getAsJsonArray()) options.add(texts(o.getAsJsonObject(), q.lang()));
                qj.add("option_set", c.freeText() ? c.optionSet : options);
                questions.add(qj);
                if (c.freeText()) continue;
                JsonObject byPoint = new JsonObject();
                for (JsonElement o : options) {
                    String point = o.getAsJsonObject().get("point").getAsString();
                    int n = 0;
                    for (Answer a : answers) {
                        JsonElement v = a.values.get(String.valueOf(c.id));
                        if (a.answered() && v != null && v.isJsonPrimitive() && v.getAsString().equals(point)) n++;
                    }
                    byPoint.addProperty(point, n);
                }
                p.add(String.valueOf(c.id), byPoint);
            }
            report.add("s", counts(answered, answers.size()));
        } else if (f.evaluatedPersonId > 0) {
            out.addProperty("cluster_id", f.clusterIds.isEmpty() ? "" : String.valueOf(f.clusterIds.get(0)));
            JsonObject st = new JsonObject();
            for (int c : f.clusterIds) {
                Map<String, Reports.Acc> groups = Reports.byGroup(s, answers, c, a -> s.group(a.userId, f.evaluatedPersonId));
                if (st.size() == 0) groups.forEach((g, acc) -> st.add(g, counts(acc.answered, acc.asked)));
                for (Dimension d : s.dimensionsOf(c)) {
                    JsonObject dj = new JsonObject();
                    for (Question x : s.questions) {
                        if (x.dimensionId != d.id) continue;
                        JsonObject qj = new JsonObject();
                        groups.forEach((g, acc) -> qj.addProperty(g, acc.question(x.id)));
                        dj.add(String.valueOf(x.id), qj);
                    }
                    p.add(String.valueOf(d.id), dj);
                }
            }
            report.add("s", st);
        } else {
            List<Integer> clusters = s.clustersOf(f);
            out.addProperty("cluster_id", f.historyType() == 3 || clusters.isEmpty() ? "" : String.valueOf(clusters.get(0)));
            for (int c : clusters) {
                Reports.Acc acc = new Reports.Acc();
                for (Answer a : answers) acc.add(s, a, c);
                for (Dimension d : s.dimensionsOf(c)) {
                    JsonObject dj = new JsonObject();
                    for (Question x : s.questions) if (x.dimensionId == d.id) dj.addProperty(String.valueOf(x.id), acc.question(x.id));
                    p.add(String.valueOf(d.id), dj);
                }
            }
            report.add("s", counts(answered, answers.size()));
        }
        report.add("p", p);
        out.add("questions", questions);
        out.add("report", report);
        return Reply.json(out);
    }

    /** The custom question report as an HTML table: how often each option was chosen, and the free-text answers. */
    static Reply excel(Req q) {
        Feedback f = readable(q);
        if (!f.kind.equals("question")) return Reply.status(404);
        String lang = q.lang();
        List<String[]> rows = new ArrayList<>();
        List<Answer> answers = q.s.answersOf(f);
        for (CustomQuestion c : asked(q.s, f)) {
            String text = Model.tr(c.content, lang);
            for (Answer a : answers) {
                JsonElement v = a.values.get(String.valueOf(c.id));
                if (c.freeText() && a.answered() && v != null && v.isJsonPrimitive() && !v.getAsString().isEmpty()) rows.add(new String[]{text, v.getAsString(), "", ""});
            }
            if (c.freeText()) continue;
            int total = 0;
            for (Answer a : answers) if (a.answered() && a.values.get(String.valueOf(c.id)) != null) total++;
            for (JsonElement o : c.optionSet.getAsJsonArray()) {
                JsonObject oj = texts(o.getAsJsonObject(), lang);
                String point = oj.get("point").getAsString();
                int n = 0;
                for (Answer a : answers) {
                    JsonElement v = a.values.get(String.valueOf(c.id));
                    if (a.answered() && v != null && v.isJsonPrimitive() && v.getAsString().equals(point)) n++;
                }
                rows.add(new String[]{text, oj.get(lang).getAsString(), String.valueOf(n), total == 0 ? "0%" : Math.round(n * 100f / total) + "%"});
            }
        }
        String html = Docs.html("Survey report: " + Model.tr(q.s.customQuestion(f.questionId).content, lang) + " (" + f.sendDate + ")",
                new String[]{"Question", "Answer", "Count", "Share"}, rows);
        return Reply.file("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), "survey-report-" + f.id + ".html");
    }
}
