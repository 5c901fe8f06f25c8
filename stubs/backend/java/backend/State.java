// Backend replacement (a stand-in for the app's server): the whole in-memory state, loaded from data.json, and its lookups.
package backend;

import backend.Model.*;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class State {
    static final Gson SEED = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    // seed data
    public Company company;
    public List<String> languages = new ArrayList<>();
    public List<Department> departments = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Cluster> clusters = new ArrayList<>();
    public List<Dimension> dimensions = new ArrayList<>();
    public List<Question> questions = new ArrayList<>();
    public List<OptionSet> optionSets = new ArrayList<>();
    public List<CustomQuestion> customQuestions = new ArrayList<>();
    public List<Feedback> feedbacks = new ArrayList<>();
    public List<Answer> answers = new ArrayList<>();
    public List<Process360> processes = new ArrayList<>();
    public List<Participant> participants = new ArrayList<>();
    public List<OtherReport> otherReports = new ArrayList<>();

    // run-time data
    /** bearer token -> user id */
    public transient Map<String, Integer> sessions = new HashMap<>();
    /** user id -> password reset request */
    public transient Map<Integer, Reset> resets = new HashMap<>();

    public static final class Reset {
        public final String token;
        public final LocalDateTime issued;

        public Reset(String token, LocalDateTime issued) { this.token = token; this.issued = issued; }
    }

    static State load(Path seed) throws IOException {
        State s;
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            s = SEED.fromJson(r, State.class);
        }
        s.sessions = new HashMap<>();
        s.resets = new HashMap<>();
        for (Feedback f : s.feedbacks) {
            f.sendDate = Dates.resolve(f.sendDate);
            f.expireDate = Dates.resolve(f.expireDate);
        }
        for (Answer a : s.answers) a.answerDate = a.answerDate == null ? "" : Dates.resolve(a.answerDate);
        for (Process360 p : s.processes) p.dateCreated = Dates.resolve(p.dateCreated);
        return s;
    }

    // ---- lookups (null when absent) ----

    private static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    public User user(int id) { return find(users, u -> u.id == id); }

    public User userByEmail(String email) {
        return email == null ? null : find(users, u -> u.email.equalsIgnoreCase(email.trim()));
    }

    public Department department(int id) { return find(departments, d -> d.id == id); }

    public Cluster cluster(int id) { return find(clusters, c -> c.id == id); }

    public Dimension dimension(int id) { return find(dimensions, d -> d.id == id); }

    public Question question(int id) { return find(questions, q -> q.id == id); }

    public OptionSet optionSet(int id) { return find(optionSets, o -> o.id == id); }

    public CustomQuestion customQuestion(int id) { return find(customQuestions, q -> q.id == id); }

    public Feedback feedback(int id) { return find(feedbacks, f -> f.id == id); }

    public Answer answer(int id) { return find(answers, a -> a.id == id); }

    public Process360 process(int id) { return find(processes, p -> p.id == id); }

    public Participant participant(int id) { return find(participants, p -> p.id == id); }

    public OtherReport otherReport(int id) { return find(otherReports, r -> r.id == id); }

    public String userName(int id) { User u = user(id); return u == null ? "" : u.name; }

    public String departmentName(int id) { Department d = department(id); return d == null ? "" : d.name; }

    /** The next free id of a list of records with an int "id" field. */
    public static int nextId(List<?> list) {
        int max = 0;
        for (Object o : list) {
            try { max = Math.max(max, o.getClass().getField("id").getInt(o)); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        return max + 1;
    }

    public List<Question> questionsOf(int clusterId) {
        List<Question> out = new ArrayList<>();
        for (Question q : questions) if (q.clusterId == clusterId) out.add(q);
        return out;
    }

    public List<Dimension> dimensionsOf(int clusterId) {
        List<Dimension> out = new ArrayList<>();
        for (Dimension d : dimensions) if (d.clusterId == clusterId) out.add(d);
        return out;
    }

    public List<Answer> answersOf(Feedback f) {
        List<Answer> out = new ArrayList<>();
        for (Answer a : answers) if (a.feedbackId == f.id && a.process360Id == 0) out.add(a);
        return out;
    }

    public List<Answer> answersOf(Participant p) {
        List<Answer> out = new ArrayList<>();
        for (Answer a : answers) if (a.process360Id == p.id) out.add(a);
        return out;
    }

    /** The clusters whose questions meetings and trainings use (they name no cluster themselves). */
    public List<Integer> meetingClusterIds() {
        List<Integer> out = new ArrayList<>();
        for (Cluster c : clusters) if (c.cType.equals("meeting")) out.add(c.id);
        return out;
    }

    /** The catalogue clusters a feedback's questions come from. */
    public List<Integer> clustersOf(Feedback f) {
        if (f.kind.equals("meeting") || f.kind.equals("training")) return meetingClusterIds();
        return f.clusterIds;
    }

    // ---- people and departments ----

    /** Users whose parents contain id. */
    public List<User> directReports(int id) {
        List<User> out = new ArrayList<>();
        for (User u : users) if (u.parents.contains(id)) out.add(u);
        return out;
    }

    /** Transitive direct reports, nearest first. */
    public List<User> subordinates(int id) {
        Set<User> seen = new LinkedHashSet<>();
        List<User> queue = new ArrayList<>(directReports(id));
        while (!queue.isEmpty()) {
            User u = queue.remove(0);
            if (u.id != id && seen.add(u)) queue.addAll(directReports(u.id));
        }
        return new ArrayList<>(seen);
    }

    public boolean isSubordinate(int bossId, int userId) {
        for (User u : subordinates(bossId)) if (u.id == userId) return true;
        return false;
    }

    /** Me, or someone below me. */
    public boolean mayView(User me, int userId) { return me.id == userId || isSubordinate(me.id, userId); }

    /** A power employee's own department or one below it. */
    public boolean mayViewDepartment(User me, int departmentId) {
        return me.isPower() && department(me.departmentId) != null && subtree(me.departmentId).contains(departmentId);
    }

    /** A person row for lists: id, name, department_name, parents, roles (callers read the keys they need). */
    public JsonObject person(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("department_name", departmentName(u.departmentId));
        JsonArray parents = new JsonArray(), roles = new JsonArray();
        u.parents.forEach(parents::add);
        u.roles.forEach(roles::add);
        o.add("parents", parents);
        o.add("roles", roles);
        return o;
    }

    /** Users sharing a manager with id. */
    public List<User> peers(int id) {
        User me = user(id);
        List<User> out = new ArrayList<>();
        for (User u : users)
            if (u.id != id) for (int p : u.parents) if (me.parents.contains(p)) { out.add(u); break; }
        return out;
    }

    /** The department and all below it, the department first. */
    public List<Integer> subtree(int departmentId) {
        List<Integer> out = new ArrayList<>();
        out.add(departmentId);
        for (int i = 0; i < out.size(); i++)
            for (Department d : departments) if (d.parentId == out.get(i)) out.add(d.id);
        return out;
    }

    /** Rater group of answerer a for evaluated e: s self, m manager, d direct report, p peer, o other. */
    public String group(int a, int e) {
        if (a == e) return "s";
        User ue = user(e), ua = user(a);
        if (ue == null || ua == null) return "o";
        if (ue.parents.contains(a)) return "m";
        if (ua.parents.contains(e)) return "d";
        for (int p : ua.parents) if (ue.parents.contains(p)) return "p";
        return "o";
    }

    /** 360 rater group: se self, ma manager, sm manager's manager, su direct report, pe peer, ot other. */
    public String group360(int a, int e) {
        String g = group(a, e);
        switch (g) {
            case "s": return "se";
            case "m": return "ma";
            case "d": return "su";
            case "p": return "pe";
            default:
                for (int m : user(e).parents) if (user(m) != null && user(m).parents.contains(a)) return "sm";
                return "ot";
        }
    }

    // ---- sessions and password resets ----

    public String issueToken(User u) {
        String token = Backend.randomToken();
        sessions.put(token, u.id);
        return token;
    }

    /** A reset token younger than Backend.RESET_MINUTES, or null. */
    public Reset freshReset(int userId) {
        Reset r = resets.get(userId);
        if (r == null || r.issued.plus(Backend.RESET_MINUTES, ChronoUnit.MINUTES).isBefore(LocalDateTime.now())) return null;
        return r;
    }

    // ---- pending tasks (the Pending tab lists them; the user state counts them) ----

    /** The open tasks of a user, in the shape of the pending rows. */
    public JsonArray pendingFor(User me) {
        JsonArray rows = new JsonArray();
        String lang = me.language;
        for (Answer a : answers) {
            if (a.userId != me.id || a.answered()) continue;
            if (a.process360Id > 0) {
                Participant p = participant(a.process360Id);
                if (p == null || p.processStatus != 3) continue;
                JsonObject r = row(a.id, 0, 7, process(p.processId).dateCreated, 0);
                r.addProperty("evaluated_person_name", userName(p.userId));
                r.addProperty("cluster_name", process(p.processId).name);
                rows.add(r);
                continue;
            }
            Feedback f = feedback(a.feedbackId);
            if (f == null || f.expired() || !f.confirmed()) continue;
            JsonObject r = row(a.id, f.id, a.type, f.sendDate, expireIn(f));
            r.addProperty("creator_name", userName(f.creatorId));
            r.addProperty("cluster_name", clusterNames(f.clusterIds, lang));
            CustomQuestion q = customQuestion(f.questionId);
            r.addProperty("question", f.kind.equals("question") && q != null ? Model.tr(q.content, lang) : "");
            r.addProperty("evaluated_person_name", f.evaluatedPersonId > 0 ? userName(f.evaluatedPersonId) : "");
            r.addProperty("department_name", f.corporate() ? departmentName(f.departments.get(0)) : "");
            r.addProperty("training_name", f.trainingName);
            r.addProperty("meeting_name", f.meetingName);
            r.addProperty("access_code", f.accessCode);
            rows.add(r);
        }
        for (Participant p : participants) {
            if (p.userId == me.id && p.processStatus == 2 && "1".equals(p.status)) {
                JsonObject r = row(p.id, 0, 2, process(p.processId).dateCreated, 0);
                r.addProperty("cluster_name", process(p.processId).name);
                rows.add(r);
            }
            User u = user(p.userId);
            if (u != null && u.parents.contains(me.id) && p.processStatus == 2 && !"1".equals(p.status) && p.isConfirmed == null) {
                JsonObject r = row(p.id, 0, 3, process(p.processId).dateCreated, 0);
                r.addProperty("evaluated_person_name", u.name);
                r.addProperty("cluster_name", process(p.processId).name);
                rows.add(r);
            }
        }
        for (Feedback f : feedbacks) {
            if (f.confirmerId != me.id || f.isConfirmed != null || f.expired()) continue;
            JsonObject r = row(f.id, f.id, 5, f.sendDate, expireIn(f));
            r.addProperty("creator_name", userName(f.creatorId));
            r.addProperty("cluster_name", clusterNames(f.clusterIds, lang));
            r.addProperty("evaluated_person_name", f.evaluatedPersonId > 0 ? userName(f.evaluatedPersonId) : "");
            rows.add(r);
        }
        return rows;
    }

    private static JsonObject row(int id, int feedbackId, int type, String sendDate, long expireIn) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("feedback_id", feedbackId);
        r.addProperty("type", type);
        r.addProperty("expire_in", expireIn);
        r.addProperty("send_date", sendDate);
        return r;
    }

    /** Seconds until the end of the feedback's expiry day. */
    public static long expireIn(Feedback f) {
        LocalDateTime end = Dates.parse(f.expireDate).plusDays(1).atStartOfDay();
        return Math.max(0, ChronoUnit.SECONDS.between(LocalDateTime.now(), end));
    }

    public String clusterNames(List<Integer> ids, String lang) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            Cluster c = cluster(id);
            if (c == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(Model.tr(c.name, lang));
        }
        return sb.toString();
    }
}
