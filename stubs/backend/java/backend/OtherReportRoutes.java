// Backend replacement (a stand-in for the app's server): routes for other reports.
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class OtherReportRoutes {
    private OtherReportRoutes() {
    }

    static void register(Router r) {
        r.get("otherreport/client/all", OtherReportRoutes::all);
        r.post("otherreport/{reportId}/download", OtherReportRoutes::download);
    }

    /** The company's other reports with their media; 204 when there are none. */
    static Reply all(Req q) {
        JsonArray out = new JsonArray();
        for (OtherReport o : q.s.otherReports) {
            JsonObject row = new JsonObject(), attributes = new JsonObject();
            row.addProperty("id", o.id);
            row.addProperty("name", Model.tr(o.name, q.lang()));
            attributes.addProperty("media", o.media);
            row.add("attributes", attributes);
            out.add(row);
        }
        return out.size() == 0 ? Reply.noContent() : Reply.json(out);
    }

    /**
     * The survey results of the company, or of the department sent, as PDF or HTML. A report with one
     * version per department answers 206 with the departments I may choose, on one line, while none is sent.
     */
    static Reply download(Req q) {
        OtherReport o = q.s.otherReport(q.id("reportId"));
        if (o == null) return Reply.status(404);
        String title = Model.tr(o.name, q.lang());
        List<Integer> scope = new ArrayList<>();
        if (!o.needsDepartment) {
            for (Department d : q.s.departments) if (d.parentId == 0) scope.add(d.id);
            title += ": " + q.s.company.name;
        } else if (q.str("department_id").trim().isEmpty()) {
            JsonArray list = new JsonArray();
            for (Department d : q.s.departments) {
                if (!q.s.mayViewDepartment(q.me, d.id)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", d.id);
                row.addProperty("name", d.name);
                list.add(row);
            }
            if (list.size() == 0) return Reply.status(403);
            JsonObject body = new JsonObject();
            body.add("departments", list);
            return new Reply(206, "application/json; charset=utf-8", (Reply.OUT.toJson(body) + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            Department d = ReportRoutes.viewableDepartment(q, q.num("department_id"));
            scope.add(d.id);
            title += ": " + d.name;
        }
        String[] header = {"Survey", "Month", "Score", "Answered", "Asked", "Participation"};
        List<String[]> rows = new ArrayList<>();
        for (int dep : scope) {
            JsonObject report = Reports.department(q.s, dep);
            for (String cid : report.keySet()) {
                String name = Model.tr(q.s.cluster(Integer.parseInt(cid)).name, q.lang());
                JsonObject series = report.getAsJsonObject(cid);
                for (String p : series.keySet()) {
                    JsonObject e = series.getAsJsonObject(p), st = e.getAsJsonObject("s");
                    int g = e.get("g").getAsInt(), a = st.get("a").getAsInt(), t = st.get("t").getAsInt();
                    rows.add(new String[]{name, p.substring(0, 7), g > 0 ? String.valueOf(g) : "-", String.valueOf(a), String.valueOf(t),
                            t == 0 ? "-" : Math.round(a * 100f / t) + "%"});
                }
            }
        }
        if (o.media.equals("pdf")) {
            Docs.Pdf pdf = new Docs.Pdf(title).text("As of " + Dates.today());
            if (rows.isEmpty()) pdf.text("No survey results yet.");
            else pdf.table(header, rows);
            return Reply.file("application/pdf", pdf.bytes(), "other-report-" + o.id + ".pdf");
        }
        return Reply.html(Docs.html(title, header, rows));
    }
}
