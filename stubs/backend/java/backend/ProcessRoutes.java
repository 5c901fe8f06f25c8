// Backend replacement (a stand-in for the app's server): routes for the 360 process.
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ProcessRoutes {
    private ProcessRoutes() {
    }

    /** 360 rater keys in the order of the report: ge = everyone but self, xx = peers and others of a merged process. */
    static final String[] KEYS = {"ge", "ma", "sm", "su", "pe", "ot", "xx", "se"};
    static final Map<String, String> KEY_NAMES = Map.of("ge", "All others", "ma", "Manager", "sm", "Second manager",
            "su", "Direct reports", "pe", "Peers", "ot", "Others", "xx", "Colleagues", "se", "Self");

    static void register(Router r) {
        r.get("process360/list/all", ProcessRoutes::list);
        r.get("process360/{id}/process", q -> Reply.json(process(q.s, viewable(q, q.id("id")).processId)));
        r.get("process360/{id}/assessors/predefined", q -> Reply.json(people(q.s, viewable(q, q.id("id")).predefined)));
        r.get("process360/{id}/assessors/selected", ProcessRoutes::selected);
        r.post("process360/{id}/check/evaluationlimit", ProcessRoutes::limit);
        r.post("process360/{id}/chooseassessors", ProcessRoutes::choose);
        r.post("process360/{id}/confirmassessors", ProcessRoutes::confirm);
        r.get("process/{processId}/status/all", ProcessRoutes::status);
        r.post("process/{processId}/team", ProcessRoutes::team);
        r.post("report360/cluster", q -> Reply.json(report(q.s, viewable(q, q.num("process360_id"), q.num("user_id")), q.lang())));
        r.get("report360/{id}/pdf", ProcessRoutes::pdf);
        r.get("answer/{answerId}/questions360/v4", ProcessRoutes::questions);
    }

    /** A participation that I or someone above its user may see: 404 unknown, 403 otherwise. */
    static Participant viewable(Req q, int id) {
        Participant p = q.s.participant(id);
        if (p == null) throw Reply.fail(404);
        if (!q.s.mayView(q.me, p.userId)) throw Reply.fail(403);
        return p;
    }

    /** The same, checked against the user the caller names (404 when it is not the participation's). */
    static Participant viewable(Req q, int id, int userId) {
        Participant p = viewable(q, id);
        if (p.userId != userId) throw Reply.fail(404);
        return p;
    }

    /** My own participation, still at the choose step: 404 unknown, 403 otherwise. */
    static Participant choosing(Req q) {
        Participant p = q.s.participant(q.id("id"));
        if (p == null) throw Reply.fail(404);
        if (p.userId != q.me.id || p.processStatus != 2 || !"1".equals(p.status)) throw Reply.fail(403);
        return p;
    }

    /** My participations, each with its process's name and date. */
    static Reply list(Req q) {
        JsonArray out = new JsonArray();
        for (Participant p : q.s.participants) {
            if (p.userId != q.me.id) continue;
            Process360 pr = q.s.process(p.processId);
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("process_id", pr.id);
            o.addProperty("name", pr.name);
            o.addProperty("date_created", pr.dateCreated);
            o.addProperty("process_status", p.processStatus);
            o.addProperty("status", p.status);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** The process definition with its parameters and assessor limits. */
    static JsonObject process(State s, int processId) {
        Process360 pr = s.process(processId);
        JsonObject o = new JsonObject(), attributes = new JsonObject();
        o.addProperty("id", pr.id);
        o.addProperty("name", pr.name);
        o.addProperty("is180", pr.is180);
        JsonArray parameters = new JsonArray();
        pr.parameters.forEach(parameters::add);
        attributes.add("parameters", parameters);
        attributes.addProperty("assessorMin", pr.assessorMin);
        attributes.addProperty("assessorMax", pr.assessorMax);
        o.add("attributes", attributes);
        return o;
    }

    static JsonArray people(State s, List<Integer> ids) {
        JsonArray out = new JsonArray();
        for (int id : ids) if (s.user(id) != null) out.add(s.person(s.user(id)));
        return out;
    }

    /** The assessors the employee picked on top of the predefined ones. */
    static Reply selected(Req q) {
        Participant p = viewable(q, q.id("id"));
        List<Integer> picks = new ArrayList<>(p.selected);
        picks.removeAll(p.predefined);
        return Reply.json(people(q.s, picks));
    }

    /** Whether the assessor is still below the process's cap of people to evaluate. */
    static Reply limit(Req q) {
        Participant p = choosing(q);
        User a = q.s.user(q.num("assessor_id"));
        if (a == null) return Reply.status(404);
        int taken = 0;
        for (Participant o : q.s.participants) if (o.processId == p.processId && o.id != p.id && o.selected.contains(a.id)) taken++;
        int cap = q.s.process(p.processId).assessorLimit;
        JsonObject o = new JsonObject();
        o.addProperty("is_allowed", cap == 0 || taken < cap);
        return Reply.json(o);
    }

    /** Stores the picks (within min/max) and hands them to the manager; without a manager they start at once. */
    static Reply choose(Req q) {
        Participant p = choosing(q);
        Process360 pr = q.s.process(p.processId);
        Set<Integer> picks = new LinkedHashSet<>(q.ints("assessors"));
        picks.removeAll(p.predefined);
        for (int id : picks) if (q.s.user(id) == null || id == p.userId) return Reply.status(400);
        if (picks.size() < pr.assessorMin || (pr.assessorMax > 0 && picks.size() > pr.assessorMax)) return Reply.status(400);
        p.selected = new ArrayList<>(p.predefined);
        p.selected.addAll(picks);
        p.status = "2";
        p.isConfirmed = null;
        p.correctionNote = "";
        if (q.me.parents.isEmpty()) start(q.s, p);
        return Reply.noContent();
    }

    /** The manager approves (evaluation starts) or sends the choice back with a note. */
    static Reply confirm(Req q) {
        Participant p = q.s.participant(q.id("id"));
        if (p == null) return Reply.status(404);
        if (!q.s.user(p.userId).parents.contains(q.me.id)) return Reply.status(403);
        if (p.processStatus != 2 || "1".equals(p.status) || p.isConfirmed != null) return Reply.status(400);
        if (q.bool("is_confirmed")) {
            start(q.s, p);
        } else {
            String note = q.str("correction_note").trim();
            if (note.isEmpty()) return Reply.status(400);
            p.isConfirmed = false;
            p.correctionNote = note;
            p.status = "1";
        }
        return Reply.noContent();
    }

    /** Confirmed: a type-7 answer for the employee and for every assessor, and the evaluate step. */
    static void start(State s, Participant p) {
        p.isConfirmed = true;
        p.processStatus = 3;
        List<Integer> raters = new ArrayList<>(p.selected);
        raters.add(0, p.userId);
        for (int u : raters) {
            Answer a = new Answer();
            a.id = State.nextId(s.answers);
            a.process360Id = p.id;
            a.userId = u;
            a.evaluatedPersonId = p.userId;
            a.type = 7;
            s.answers.add(a);
        }
    }

    /** My step in the process, whom I must assess, and how far my own evaluation is. */
    static Reply status(Req q) {
        int processId = q.id("processId");
        Participant mine = null;
        for (Participant p : q.s.participants) if (p.processId == processId && p.userId == q.me.id) mine = p;
        if (mine == null) return Reply.status(404);
        JsonArray byMe = new JsonArray();
        for (Answer a : q.s.answers) {
            Participant p = q.s.participant(a.process360Id);
            if (a.userId != q.me.id || p == null || p.processId != processId) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", q.s.userName(p.userId));
            o.addProperty("answer_date", a.answerDate);
            o.addProperty("answer_id", a.id);
            byMe.add(o);
        }
        List<Answer> answers = q.s.answersOf(mine);
        int answered = 0;
        for (Answer a : answers) if (a.answered()) answered++;
        JsonObject from = new JsonObject(), relations = new JsonObject();
        from.addProperty("progress", answers.isEmpty() ? 0 : answered * 100 / answers.size());
        from.add("users", people(q.s, mine.selected));
        for (String k : new String[]{"ma", "sm", "su", "pe", "ot"}) relations.add(k, new JsonArray());
        for (int u : mine.selected) relations.getAsJsonArray(q.s.group360(u, q.me.id)).add(u);
        from.add("relations", relations);
        JsonObject out = new JsonObject();
        out.addProperty("status", mine.processStatus);
        out.add("by_me", byMe);
        out.add("from_others", from);
        return Reply.json(out);
    }

    /** The direct reports of the user (me or below me) who take part in the process; 204 for none. */
    static Reply team(Req q) {
        int processId = q.id("processId");
        if (q.s.process(processId) == null) return Reply.status(404);
        User boss = ReportRoutes.viewableUser(q, q.num("user_id"));
        JsonArray out = new JsonArray();
        for (User u : q.s.directReports(boss.id))
            for (Participant p : q.s.participants)
                if (p.processId == processId && p.userId == u.id) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", u.id);
                    o.addProperty("name", u.name);
                    o.addProperty("process360_id", p.id);
                    out.add(o);
                }
        return out.size() == 0 ? Reply.noContent() : Reply.json(out);
    }

    /** Per cluster and dimension the mean raw point (0-5) per rater key, from the participation's answers. */
    static JsonArray report(State s, Participant p, String lang) {
        Process360 pr = s.process(p.processId);
        boolean merged = pr.parameters.contains("103");
        JsonArray out = new JsonArray();
        for (int c : pr.clusterIds) {
            Map<String, Reports.Acc> groups = new TreeMap<>();
            for (Answer a : s.answersOf(p)) {
                String k = s.group360(a.userId, p.userId);
                Reports.acc(groups, k).add(s, a, c);
                if (!k.equals("se")) Reports.acc(groups, "ge").add(s, a, c);
                if (merged && (k.equals("pe") || k.equals("ot"))) Reports.acc(groups, "xx").add(s, a, c);
            }
            Cluster cl = s.cluster(c);
            JsonObject o = entry(Model.tr(cl.name, lang), groups, s.questionsOf(c), cl.benchmark);
            JsonArray dims = new JsonArray();
            for (Dimension d : s.dimensionsOf(c)) {
                List<Question> qs = new ArrayList<>();
                for (Question x : s.questionsOf(c)) if (x.dimensionId == d.id) qs.add(x);
                dims.add(entry(Model.tr(d.name, lang), groups, qs, d.benchmark));
            }
            o.add("dims", dims);
            out.add(o);
        }
        return out;
    }

    private static JsonObject entry(String name, Map<String, Reports.Acc> groups, List<Question> qs, int benchmark) {
        JsonObject o = new JsonObject(), p = new JsonObject();
        o.addProperty("name", name);
        for (String k : KEYS) p.addProperty(k, point(groups.containsKey(k) ? groups.get(k).mean(qs) : 0));
        o.add("p", p);
        o.addProperty("benchmark", point(benchmark));
        return o;
    }

    /** A 0-100 score on the 0-5 scale, two decimals; whole values as integers (the radar compares ge with "0"). */
    private static Number point(double score) {
        double v = Math.round(score / 20 * 100) / 100.0;
        return v == Math.rint(v) ? (Number) (long) v : v;
    }

    /** The same report as a PDF, scores on the client's 0-100 scale. */
    static Reply pdf(Req q) {
        Participant p = viewable(q, q.id("id"));
        Process360 pr = q.s.process(p.processId);
        String name = q.s.userName(p.userId);
        List<String> keys = new ArrayList<>(List.of(KEYS));
        keys.remove(pr.parameters.contains("103") ? "pe" : "xx");
        if (pr.parameters.contains("103")) keys.remove("ot");
        String[] header = new String[keys.size() + 2];
        header[0] = "Cluster / dimension";
        for (int i = 0; i < keys.size(); i++) header[i + 1] = KEY_NAMES.get(keys.get(i));
        header[header.length - 1] = "Company";
        List<String[]> rows = new ArrayList<>();
        for (JsonElement c : report(q.s, p, q.lang())) {
            JsonObject cj = c.getAsJsonObject();
            rows.add(row(cj, "", keys));
            for (JsonElement d : cj.getAsJsonArray("dims")) rows.add(row(d.getAsJsonObject(), "   ", keys));
        }
        Docs.Pdf pdf = new Docs.Pdf("360 report: " + name);
        pdf.text(pr.name + " - " + q.s.company.name + " - " + q.s.departmentName(q.s.user(p.userId).departmentId) + " - " + Dates.today());
        pdf.table(header, rows);
        return Reply.file("application/pdf", pdf.bytes(), "report360-" + p.id + ".pdf");
    }

    private static String[] row(JsonObject e, String indent, List<String> keys) {
        String[] row = new String[keys.size() + 2];
        row[0] = indent + e.get("name").getAsString();
        for (int i = 0; i < keys.size(); i++) row[i + 1] = hundred(e.getAsJsonObject("p").get(keys.get(i)).getAsDouble());
        row[row.length - 1] = hundred(e.get("benchmark").getAsDouble());
        return row;
    }

    private static String hundred(double v) { return v > 0 ? String.valueOf(Math.round(v * 20)) : "-"; }

    /** The questions of the process's clusters for one of my 360 answers, with my values once given. */
    static Reply questions(Req q) {
        Answer a = q.s.answer(q.id("answerId"));
        if (a == null || a.process360Id == 0) return Reply.status(404);
        if (a.userId != q.me.id) return Reply.status(403);
        Participant p = q.s.participant(a.process360Id);
        Process360 pr = q.s.process(p.processId);
        String lang = q.lang();
        JsonArray questions = new JsonArray();
        for (int c : pr.clusterIds)
            for (Question x : q.s.questionsOf(c)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", x.id);
                o.addProperty("content", Model.tr(x.content, lang));
                o.addProperty("option_set_type", x.optionSetType);
                o.addProperty("option_set_id", x.optionSetId);
                if (a.values.containsKey(String.valueOf(x.id))) o.add("answer", a.values.get(String.valueOf(x.id)));
                questions.add(o);
            }
        JsonObject out = new JsonObject();
        out.addProperty("introText", pr.name + ": " + q.s.userName(p.userId));
        out.add("questions", questions);
        return Reply.json(out);
    }
}
