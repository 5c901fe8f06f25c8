// Backend replacement (a stand-in for the app's server): dashboards, department tree and report downloads.
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class ReportRoutes {
    private ReportRoutes() {}

    static final Map<String, String> GROUP_NAMES = Map.of("g", "Overall", "s", "Self", "m", "Manager",
            "d", "Direct reports", "p", "Peers", "o", "Others");

    static void register(Router r) {
        r.get("report/v2/dashboard", q -> Reply.json(Reports.dashboard(q.s, q.me)));
        r.get("report/{userId}/user/dashboard", q -> Reply.json(Reports.userDashboard(q.s, viewableUser(q, q.id("userId")).id)));
        r.get("report/{departmentId}/department/dashboard", q -> Reply.json(Reports.departmentDashboard(q.s, viewableDepartment(q, q.id("departmentId")).id)));
        r.get("department/{departmentId}/subs", ReportRoutes::subs);
        r.post("report/user/pdf", ReportRoutes::userPdf);
        r.post("report/department/pdf", ReportRoutes::departmentPdf);
        r.post("department/{departmentId}/frequency/report", ReportRoutes::frequency);
    }

    /** 404 for an unknown user, 403 unless it is me or someone below me. */
    static User viewableUser(Req q, int id) {
        User u = q.s.user(id);
        if (u == null) throw Reply.fail(404);
        if (!q.s.mayView(q.me, id)) throw Reply.fail(403);
        return u;
    }

    /** 404 for an unknown department, 403 unless a power employee's own or one below it. */
    static Department viewableDepartment(Req q, int id) {
        Department d = q.s.department(id);
        if (d == null) throw Reply.fail(404);
        if (!q.s.mayViewDepartment(q.me, id)) throw Reply.fail(403);
        return d;
    }

    /** Every department below this one, each with its parent as department_id; 200 [] when none. */
    static Reply subs(Req q) {
        int id = q.id("departmentId");
        if (q.s.department(id) == null) return Reply.status(404);
        JsonArray out = new JsonArray();
        for (int sub : q.s.subtree(id)) {
            if (sub == id) continue;
            Department d = q.s.department(sub);
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            o.addProperty("name", d.name);
            o.addProperty("department_id", d.parentId);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** The personal report of {"id": userId} as a PDF. */
    static Reply userPdf(Req q) {
        User u = viewableUser(q, q.num("id"));
        String lang = q.lang();
        JsonObject report = Reports.personal(q.s, u.id);
        Docs.Pdf pdf = new Docs.Pdf("Feedback report: " + u.name);
        pdf.text(q.s.company.name + " - " + q.s.departmentName(u.departmentId) + " - " + Dates.today());
        if (report.size() == 0) pdf.text("No feedback results yet.");
        for (String cid : report.keySet()) {
            Cluster c = q.s.cluster(Integer.parseInt(cid));
            JsonObject groups = report.getAsJsonObject(cid);
            pdf.heading(Model.tr(c.name, lang) + benchmark(c.benchmark));
            TreeSet<String> periods = new TreeSet<>();
            for (String g : groups.keySet()) periods.addAll(groups.getAsJsonObject(g).keySet());
            String[] header = new String[1 + Reports.GROUPS.length];
            header[0] = "Month";
            for (int i = 0; i < Reports.GROUPS.length; i++) header[i + 1] = GROUP_NAMES.get(Reports.GROUPS[i]);
            List<String[]> rows = new ArrayList<>();
            for (String p : periods) {
                String[] row = new String[header.length];
                row[0] = p.substring(0, 7);
                for (int i = 0; i < Reports.GROUPS.length; i++) {
                    JsonObject series = groups.getAsJsonObject(Reports.GROUPS[i]);
                    row[i + 1] = series != null && series.has(p) ? point(series.getAsJsonObject(p)) : "-";
                }
                rows.add(row);
            }
            pdf.table(header, rows);
            JsonObject overall = groups.has("g") ? groups.getAsJsonObject("g") : groups.getAsJsonObject("s");
            String last = Reports.latest(overall);
            pdf.text("Dimensions and questions, " + last.substring(0, 7) + " (" + (groups.has("g") ? "overall" : "self") + "):");
            pdf.table(new String[]{"Dimension / question", "Score", "Company"}, details(q.s, overall.getAsJsonObject(last), lang));
        }
        return Reply.file("application/pdf", pdf.bytes(), "report-" + u.id + ".pdf");
    }

    /** The report of {"id": departmentId} and the departments below it as a PDF. */
    static Reply departmentPdf(Req q) {
        Department d = viewableDepartment(q, q.num("id"));
        String lang = q.lang();
        JsonObject report = Reports.department(q.s, d.id);
        Docs.Pdf pdf = new Docs.Pdf("Department report: " + d.name);
        pdf.text(q.s.company.name + " - " + Dates.today());
        if (report.size() == 0) pdf.text("No survey results yet.");
        for (String cid : report.keySet()) {
            Cluster c = q.s.cluster(Integer.parseInt(cid));
            JsonObject series = report.getAsJsonObject(cid);
            pdf.heading(Model.tr(c.name, lang) + benchmark(c.benchmark));
            List<String[]> rows = new ArrayList<>();
            for (String p : series.keySet()) {
                JsonObject e = series.getAsJsonObject(p), st = e.getAsJsonObject("s");
                int a = st.get("a").getAsInt(), t = st.get("t").getAsInt();
                rows.add(new String[]{p.substring(0, 7), point(e), String.valueOf(a), String.valueOf(t), t == 0 ? "-" : Math.round(a * 100f / t) + "%"});
            }
            pdf.table(new String[]{"Month", "Score", "Answered", "Asked", "Participation"}, rows);
            String last = Reports.latest(series);
            pdf.text("Dimensions and questions, " + last.substring(0, 7) + ":");
            pdf.table(new String[]{"Dimension / question", "Score", "Company"}, details(q.s, series.getAsJsonObject(last), lang));
            List<String[]> subs = new ArrayList<>();
            for (int sub : q.s.subtree(d.id)) {
                if (sub == d.id) continue;
                JsonElement ss = Reports.department(q.s, sub).get(cid);
                if (ss == null) continue;
                JsonObject sj = ss.getAsJsonObject();
                subs.add(new String[]{q.s.departmentName(sub), point(sj.getAsJsonObject(Reports.latest(sj)))});
            }
            if (!subs.isEmpty()) pdf.table(new String[]{"Department below", "Latest score"}, subs);
        }
        return Reply.file("application/pdf", pdf.bytes(), "department-" + d.id + ".pdf");
    }

    /** How often each option was chosen in the "ees" surveys of one month, for the department and those below it. */
    static Reply frequency(Req q) {
        Department d = viewableDepartment(q, q.id("departmentId"));
        String lang = q.lang();
        int year, month;
        try {
            year = Integer.parseInt(q.str("year").trim());
            month = Integer.parseInt(q.str("month").trim());
        } catch (NumberFormatException e) {
            return Reply.status(400);
        }
        if (year < 1000 || year > 9999 || month < 1 || month > 12) return Reply.status(400);
        String period = String.format("%04d-%02d-01", year, month);
        List<Integer> tree = q.s.subtree(d.id);
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Department", d.name});
        rows.add(new String[]{"Month", period.substring(0, 7)});
        rows.add(new String[]{});
        rows.add(new String[]{"Cluster", "Dimension", "Question", "Option", "Value", "Count", "Share %"});
        for (Cluster c : q.s.clusters) {
            if (!c.cType.equals("ees")) continue;
            List<Answer> answered = new ArrayList<>();
            for (Answer a : q.s.answers) {
                if (!Reports.countsForDepartment(q.s, a, tree) || !a.answered()) continue;
                Feedback f = q.s.feedback(a.feedbackId);
                if (f.clusterIds.contains(c.id) && Dates.period(f.sendDate).equals(period)) answered.add(a);
            }
            for (Question x : q.s.questionsOf(c.id)) {
                int total = 0;
                List<String[]> opts = Reports.options(q.s, x, lang);
                int[] counts = new int[opts.size()];
                for (Answer a : answered) {
                    JsonElement v = a.values.get(String.valueOf(x.id));
                    for (int i = 0; i < opts.size(); i++)
                        if (v != null && v.isJsonPrimitive() && v.getAsString().equals(opts.get(i)[1])) { counts[i]++; total++; }
                }
                for (int i = 0; i < opts.size(); i++)
                    rows.add(new String[]{Model.tr(c.name, lang), Model.tr(q.s.dimension(x.dimensionId).name, lang),
                            Model.tr(x.content, lang), opts.get(i)[0], opts.get(i)[1], String.valueOf(counts[i]),
                            String.valueOf(total == 0 ? 0 : Math.round(counts[i] * 100f / total))});
            }
        }
        return Reply.file("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                Docs.xlsx("Frequency", rows), "frequency-" + d.id + "-" + period.substring(0, 7) + ".xlsx");
    }

    private static String benchmark(int b) { return b > 0 ? " (company " + b + ")" : ""; }

    private static String point(JsonObject entry) {
        int g = entry.get("g").getAsInt();
        return g > 0 ? String.valueOf(g) : "-";
    }

    /** Rows "dimension" then "  question" with the entry's scores and the catalogue benchmarks. */
    private static List<String[]> details(State s, JsonObject entry, String lang) {
        List<String[]> rows = new ArrayList<>();
        JsonObject dims = entry.getAsJsonObject("dimensions");
        for (String did : dims.keySet()) {
            Dimension dim = s.dimension(Integer.parseInt(did));
            JsonObject dj = dims.getAsJsonObject(did);
            rows.add(new String[]{Model.tr(dim.name, lang), point(dj), dim.benchmark > 0 ? String.valueOf(dim.benchmark) : "-"});
            JsonObject qs = dj.getAsJsonObject("questions");
            for (String qid : qs.keySet())
                rows.add(new String[]{"   " + Model.tr(s.question(Integer.parseInt(qid)).content, lang), point(qs.getAsJsonObject(qid)), ""});
        }
        return rows;
    }
}
