// Backend replacement (a stand-in for the app's server): routes for new feedback, meetings and trainings.
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class FeedbackRoutes {
    private FeedbackRoutes() {
    }

    /** A new request runs this many days. */
    static final int DAYS = 14;

    static void register(Router r) {
        r.get("cluster/wizard/all", FeedbackRoutes::wizard);
        r.get("user/{userId}/people/direct", FeedbackRoutes::direct);
        r.get("user/{userId}/people/manager", FeedbackRoutes::managers);
        r.post("department/{departmentId}/feedback/target", FeedbackRoutes::target);
        r.post("feedback/check/previous", FeedbackRoutes::previous);
        r.post("feedback/v2", FeedbackRoutes::create);
        r.post("feedback/evaluate", FeedbackRoutes::give);
    }

    /** The wizard's clusters, names in the user's language; is360 and attribute.wizardCat pick the group. */
    static Reply wizard(Req q) {
        JsonArray out = new JsonArray();
        for (Cluster c : q.s.clusters) {
            if (!c.inWizard) continue;
            JsonObject o = new JsonObject(), attribute = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", Model.tr(c.name, q.lang()));
            o.addProperty("is360", c.is360);
            attribute.addProperty("wizardCat", c.wizardCat);
            o.add("attribute", attribute);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** With om=true: my managers, direct reports and peers; with wm=true: my direct reports, or my peers when I have none. */
    static Reply direct(Req q) {
        User u = ReportRoutes.viewableUser(q, q.id("userId"));
        List<User> out = new ArrayList<>();
        if (q.queryParam("om").equals("true")) {
            for (int m : u.parents) if (q.s.user(m) != null) out.add(q.s.user(m));
            out.addAll(q.s.directReports(u.id));
            out.addAll(q.s.peers(u.id));
        } else {
            out.addAll(q.s.directReports(u.id));
            if (out.isEmpty()) out.addAll(q.s.peers(u.id));
        }
        return people(q, out);
    }

    /** Every power employee but me. */
    static Reply managers(Req q) {
        User u = ReportRoutes.viewableUser(q, q.id("userId"));
        List<User> out = new ArrayList<>();
        for (User m : q.s.users) if (m.isPower() && m.id != u.id) out.add(m);
        return people(q, out);
    }

    private static Reply people(Req q, List<User> users) {
        JsonArray out = new JsonArray();
        for (User u : users) out.add(q.s.person(u));
        return Reply.json(out);
    }

    /** The department and those below it, less the ones already asked about one of these clusters; the count is their members. */
    static Reply target(Req q) {
        int id = q.id("departmentId");
        if (q.s.department(id) == null) return Reply.status(404);
        if (!q.s.subtree(q.me.departmentId).contains(id)) return Reply.status(403);
        List<Integer> clusters = clusters(q, q.ints("cluster_ids"));
        JsonArray ids = new JsonArray();
        int count = 0, skipped = 0;
        for (int d : q.s.subtree(id)) {
            if (running(q.s, d, clusters)) {
                skipped++;
                continue;
            }
            ids.add(d);
            for (User u : q.s.users) if (u.departmentId == d) count++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("target_count", count);
        o.addProperty("skipped_dep_count", skipped);
        o.add("department_ids", ids);
        return Reply.json(o);
    }

    /** A department request on one of the clusters that still runs. */
    private static boolean running(State s, int departmentId, List<Integer> clusters) {
        for (Feedback f : s.feedbacks)
            if (!f.expired() && f.departments.contains(departmentId) && shares(f, clusters)) return true;
        return false;
    }

    private static boolean shares(Feedback f, List<Integer> clusters) {
        for (int c : clusters) if (f.clusterIds.contains(c)) return true;
        return false;
    }

    /** Which of user_ids the evaluated person asked about one of these clusters in a request that still runs; 204 for nobody. */
    static Reply previous(Req q) {
        List<Integer> clusters = clusters(q, q.ints("cluster_ids"));
        int evaluated = q.num("evaluated_person_id");
        JsonArray out = new JsonArray();
        for (int id : q.ints("user_ids")) {
            if (id == evaluated) continue;
            for (Feedback f : q.s.feedbacks) {
                if (f.kind.equals("default") && f.evaluatedPersonId == evaluated && !f.expired() && !Boolean.FALSE.equals(f.isConfirmed)
                        && f.users.contains(id) && shares(f, clusters)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id);
                    out.add(o);
                    break;
                }
            }
        }
        return out.size() == 0 ? Reply.noContent() : Reply.json(out);
    }

    /**
     * Stores a request and an evaluation for each person it names: a personal ask (a non-power employee's needs the
     * manager's confirmation first), a department ask, a custom question, a meeting from the wizard (204), or a meeting or
     * training with a new access code ({"access_code"}) that people join later.
     */
    static Reply create(Req q) {
        String type = q.str("type");
        JsonElement to = q.inner("to_who");
        if (!to.isJsonObject()) return Reply.status(400);
        JsonObject toWho = to.getAsJsonObject();
        Feedback f = request(q, type);
        f.users = toWho.has("users") ? Req.ints(toWho.get("users")) : new ArrayList<>();
        List<Integer> departments = q.has("departments") ? q.ints("departments")
                : toWho.has("departments") ? Req.ints(toWho.get("departments")) : new ArrayList<>();
        if (type.equals("meeting") || type.equals("training")) {
            f.meetingName = type.equals("meeting") ? q.str("meeting_name").trim() : "";
            f.trainingName = type.equals("training") ? q.str("training_name").trim() : "";
            if (type.equals("training") && f.trainingName.isEmpty()) return Reply.status(400);
            if (q.bool("access_code")) f.accessCode = accessCode(q.s);
        } else if (type.equals("default") && q.has("question_id")) {
            f.kind = "question";
            f.questionId = q.num("question_id");
            if (q.s.customQuestion(f.questionId) == null) return Reply.status(400);
            if (departments.contains(-3)) {
                f.users = new ArrayList<>();
                for (User u : q.s.users) f.users.add(u.id);
            }
        } else if (type.equals("default")) {
            f.clusterIds = clusters(q, q.ints("cluster_ids"));
            if (f.clusterIds.isEmpty()) return Reply.status(400);
            f.type360 = q.has("type360") ? q.num("type360") : 0;
            f.departments = departments;
            if (f.corporate()) {
                f.users = new ArrayList<>();
                for (User u : q.s.users) if (departments.contains(u.departmentId)) f.users.add(u.id);
            } else {
                f.evaluatedPersonId = q.me.id;
                if (!q.me.isPower() && !q.me.parents.isEmpty()) f.confirmerId = q.me.parents.get(0);
            }
        } else {
            return Reply.status(400);
        }
        for (int u : f.users) if (q.s.user(u) == null) return Reply.status(400);
        if (f.users.isEmpty() && f.accessCode.isEmpty()) return Reply.status(400);
        store(q.s, f, f.users);
        if (f.accessCode.isEmpty()) return Reply.noContent();
        JsonObject o = new JsonObject();
        o.addProperty("access_code", f.accessCode);
        return Reply.json(o);
    }

    /** Give feedback on 360 clusters: a request about each person, with an evaluation for me to fill in. */
    static Reply give(Req q) {
        List<Integer> clusters = clusters(q, q.ints("cluster_ids"));
        List<Integer> users = q.ints("users");
        if (clusters.isEmpty() || users.isEmpty()) return Reply.status(400);
        for (int c : clusters) if (!q.s.cluster(c).is360) return Reply.status(400);
        for (int u : users) if (q.s.user(u) == null || u == q.me.id) return Reply.status(400);
        for (int u : users) {
            Feedback f = request(q, "give");
            f.clusterIds = clusters;
            f.evaluatedPersonId = u;
            f.users = new ArrayList<>(List.of(u));
            f.isGive = true;
            store(q.s, f, List.of(q.me.id));
        }
        return Reply.noContent();
    }

    /** The cluster ids as given; 400 when one is unknown. */
    private static List<Integer> clusters(Req q, List<Integer> ids) {
        for (int id : ids) if (q.s.cluster(id) == null) throw Reply.fail(400);
        return ids;
    }

    /** A new request of mine, running from today. */
    private static Feedback request(Req q, String kind) {
        Feedback f = new Feedback();
        f.id = State.nextId(q.s.feedbacks);
        f.kind = kind;
        f.creatorId = q.me.id;
        f.sendDate = Dates.format(Dates.today());
        f.expireDate = Dates.format(Dates.today().plusDays(DAYS));
        f.editRulePassed = true;
        f.statu = 1;
        return f;
    }

    /** Keeps the request and gives each answerer an open evaluation (type 6 for meetings and trainings). */
    private static void store(State s, Feedback f, List<Integer> answerers) {
        s.feedbacks.add(f);
        for (int u : answerers) {
            Answer a = new Answer();
            a.id = State.nextId(s.answers);
            a.feedbackId = f.id;
            a.userId = u;
            a.evaluatedPersonId = f.evaluatedPersonId;
            a.type = f.historyType() == 3 ? 6 : 1;
            s.answers.add(a);
        }
    }

    /** Six upper-case characters no other request uses. */
    private static String accessCode(State s) {
        while (true) {
            String code = Backend.randomToken().substring(0, 6).toUpperCase();
            boolean used = false;
            for (Feedback f : s.feedbacks) used |= code.equals(f.accessCode);
            if (!used) return code;
        }
    }
}
