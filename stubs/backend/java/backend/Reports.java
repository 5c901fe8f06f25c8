// Backend replacement (a stand-in for the app's server): report aggregation from stored answers (scores 0-100 per cluster, dimension, question, rater group, month).
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public final class Reports {
    private Reports() {}

    /** Personal rater groups in output order: g overall (all but self), s, m, d, p, o. */
    public static final String[] GROUPS = {"g", "s", "m", "d", "p", "o"};

    // ---- scores ----

    /** Score 0..100 of a value given to a catalogue question; -1 when it does not count (no opinion, free text, bad value). */
    public static int score(State s, Question q, JsonElement v) {
        if (v == null || !v.isJsonPrimitive()) return -1;
        int n;
        try { n = Integer.parseInt(v.getAsString().trim()); } catch (NumberFormatException e) { return -1; }
        switch (q.optionSetType) {
            case "yesno": return n <= 0 ? -1 : Math.min(100, n);        // yes 100, no 1
            case "emoji5": case "emoji5n": return n < 0 || n > 4 ? -1 : (n + 1) * 20;
            case "emoji4": return n < 0 || n > 3 ? -1 : (n + 1) * 25;
            case "freeText": case "custom": return -1;
            default:                                                     // L8_360, L7_CC, L6_360, L5, L4, potential
                OptionSet os = s.optionSet(q.optionSetId);
                int max = os == null ? 5 : os.maxPoint();
                return n <= 0 || max <= 0 ? -1 : Math.min(100, Math.round(n * 100f / max));
        }
    }

    /** Score 0..100 of a point given to a custom question; -1 for free text. */
    public static int score(CustomQuestion q, JsonElement v) {
        if (q.freeText() || v == null || !v.isJsonPrimitive()) return -1;
        try {
            int n = Integer.parseInt(v.getAsString().trim()), max = q.maxPoint();
            return n <= 0 || max <= 0 ? -1 : Math.min(100, Math.round(n * 100f / max));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Means of positive question scores of one cluster over some answers, with asked/answered counts. */
    public static final class Acc {
        public int asked, answered;
        private final Map<Integer, double[]> questions = new LinkedHashMap<>();   // question id -> {sum, count}

        /** Counts the answer as asked; if answered, adds its scores for the cluster's questions. */
        public Acc add(State s, Answer a, int clusterId) {
            asked++;
            if (!a.answered()) return this;
            answered++;
            for (Question q : s.questionsOf(clusterId)) {
                int sc = score(s, q, a.values.get(String.valueOf(q.id)));
                if (sc > 0) {
                    double[] x = questions.computeIfAbsent(q.id, k -> new double[2]);
                    x[0] += sc;
                    x[1]++;
                }
            }
            return this;
        }

        /** Mean score of a question, 0 when none. */
        public int question(int questionId) {
            double[] x = questions.get(questionId);
            return x == null ? 0 : (int) Math.round(x[0] / x[1]);
        }

        /** Mean 0..100 of the individual scores of the given questions; exact (unrounded) for 360's 0-5 scale. */
        public double mean(List<Question> qs) {
            double sum = 0, n = 0;
            for (Question q : qs) {
                double[] x = questions.get(q.id);
                if (x != null) { sum += x[0]; n += x[1]; }
            }
            return n == 0 ? 0 : sum / n;
        }

        public int dimension(State s, int dimensionId) {
            List<Question> qs = new ArrayList<>();
            for (Question q : s.questions) if (q.dimensionId == dimensionId) qs.add(q);
            return (int) Math.round(mean(qs));
        }

        public int cluster(State s, int clusterId) { return (int) Math.round(mean(s.questionsOf(clusterId))); }

        /** The dashboard Entry: {"g", "s": {"a","t"}, "dimensions": {dim: {"g", "questions": {q: {"g"}}}}}. */
        public JsonObject entry(State s, int clusterId) {
            JsonObject e = new JsonObject();
            e.addProperty("g", cluster(s, clusterId));
            JsonObject st = new JsonObject();
            st.addProperty("a", answered);
            st.addProperty("t", asked);
            e.add("s", st);
            JsonObject dims = new JsonObject();
            for (Dimension d : s.dimensionsOf(clusterId)) {
                JsonObject dj = new JsonObject();
                dj.addProperty("g", dimension(s, d.id));
                JsonObject qs = new JsonObject();
                for (Question q : s.questions) {
                    if (q.dimensionId != d.id) continue;
                    JsonObject qj = new JsonObject();
                    qj.addProperty("g", question(q.id));
                    qs.add(String.valueOf(q.id), qj);
                }
                dj.add("questions", qs);
                dims.add(String.valueOf(d.id), dj);
            }
            e.add("dimensions", dims);
            return e;
        }
    }

    /** Accumulators per key (group, period, ...), made on demand, keys sorted. */
    public static <K> Acc acc(Map<K, Acc> map, K key) { return map.computeIfAbsent(key, k -> new Acc()); }

    /** Groups answers with groupOf (null = skip) and accumulates them for one cluster. */
    public static Map<String, Acc> byGroup(State s, Iterable<Answer> answers, int clusterId, Function<Answer, String> groupOf) {
        Map<String, Acc> out = new TreeMap<>();
        for (Answer a : answers) {
            String g = groupOf.apply(a);
            if (g != null) acc(out, g).add(s, a, clusterId);
        }
        return out;
    }

    /** A Series {"yyyy-MM-01": Entry} from accumulators keyed by period. */
    public static JsonObject series(State s, Map<String, Acc> byPeriod, int clusterId) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Acc> e : new TreeMap<>(byPeriod).entrySet()) out.add(e.getKey(), e.getValue().entry(s, clusterId));
        return out;
    }

    // ---- personal and department series ----

    /** Answers about a person that personal reports use: asks and gives whose results are released. */
    public static boolean countsForPerson(State s, Answer a, int userId) {
        if (a.process360Id != 0) return false;
        Feedback f = s.feedback(a.feedbackId);
        return f != null && f.evaluatedPersonId == userId && !f.corporate()
                && (f.kind.equals("default") || f.kind.equals("give")) && f.released();
    }

    /** {clusterId: {group: Series}} for a user; groups g, s, m, d, p, o as far as they have answers. */
    public static JsonObject personal(State s, int userId) {
        Map<Integer, Map<String, Map<String, Acc>>> acc = new TreeMap<>();   // cluster -> group -> period
        for (Answer a : s.answers) {
            if (!countsForPerson(s, a, userId)) continue;
            Feedback f = s.feedback(a.feedbackId);
            String group = s.group(a.userId, userId), period = Dates.period(f.sendDate);
            for (int c : f.clusterIds) {
                Map<String, Map<String, Acc>> groups = acc.computeIfAbsent(c, k -> new LinkedHashMap<>());
                acc(groups.computeIfAbsent(group, k -> new TreeMap<>()), period).add(s, a, c);
                if (!group.equals("s")) acc(groups.computeIfAbsent("g", k -> new TreeMap<>()), period).add(s, a, c);
            }
        }
        JsonObject out = new JsonObject();
        acc.forEach((c, groups) -> {
            JsonObject cj = new JsonObject();
            for (String g : GROUPS) if (groups.containsKey(g)) cj.add(g, series(s, groups.get(g), c));
            out.add(String.valueOf(c), cj);
        });
        return out;
    }

    /** Answers of corporate feedback (released) given by members of the department's subtree. */
    public static boolean countsForDepartment(State s, Answer a, List<Integer> subtree) {
        if (a.process360Id != 0) return false;
        Feedback f = s.feedback(a.feedbackId);
        User u = s.user(a.userId);
        return f != null && f.corporate() && f.released() && u != null && subtree.contains(u.departmentId);
    }

    /** {clusterId: Series} for a department and everything below it. */
    public static JsonObject department(State s, int departmentId) {
        List<Integer> tree = s.subtree(departmentId);
        Map<Integer, Map<String, Acc>> acc = new TreeMap<>();
        for (Answer a : s.answers) {
            if (!countsForDepartment(s, a, tree)) continue;
            Feedback f = s.feedback(a.feedbackId);
            for (int c : f.clusterIds) acc(acc.computeIfAbsent(c, k -> new TreeMap<>()), Dates.period(f.sendDate)).add(s, a, c);
        }
        JsonObject out = new JsonObject();
        acc.forEach((c, periods) -> out.add(String.valueOf(c), series(s, periods, c)));
        return out;
    }

    // ---- dashboards ----

    /** Own results under "p"; for power employees, own department and those below under "d"; [] for an empty section. */
    public static JsonObject dashboard(State s, User u) {
        JsonObject out = new JsonObject();
        JsonObject p = personal(s, u.id);
        out.add("p", p.size() > 0 ? p : new JsonArray());
        JsonObject d = new JsonObject();
        if (u.isPower() && s.department(u.departmentId) != null) {
            for (int dep : s.subtree(u.departmentId)) {
                JsonObject series = department(s, dep);
                if (series.size() > 0) d.add(String.valueOf(dep), series);
            }
            if (d.size() > 0 && !d.has(String.valueOf(u.departmentId))) d.add(String.valueOf(u.departmentId), new JsonObject());
        }
        out.add("d", d.size() > 0 ? d : new JsonArray());
        return out;
    }

    /** {"p": ...} for one user, {} when there is nothing. */
    public static JsonObject userDashboard(State s, int userId) {
        JsonObject out = new JsonObject();
        JsonObject p = personal(s, userId);
        if (p.size() > 0) out.add("p", p);
        return out;
    }

    /** {"d": {dept: ..., sub: ...}} for a department and those below it, {} when there is nothing. */
    public static JsonObject departmentDashboard(State s, int departmentId) {
        JsonObject d = new JsonObject();
        for (int dep : s.subtree(departmentId)) {
            JsonObject series = department(s, dep);
            if (series.size() > 0) d.add(String.valueOf(dep), series);
        }
        JsonObject out = new JsonObject();
        if (d.size() > 0) out.add("d", d);
        return out;
    }

    /** The newest period of a Series, or null. */
    public static String latest(JsonObject series) {
        String last = null;
        for (String k : series.keySet()) if (last == null || k.compareTo(last) > 0) last = k;
        return last;
    }

    /** Labels and values a question can receive, for frequency tables: [label, value]. */
    public static List<String[]> options(State s, Question q, String lang) {
        List<String[]> out = new ArrayList<>();
        switch (q.optionSetType) {
            case "yesno":
                out.add(new String[]{"Yes", "100"});
                out.add(new String[]{"No", "1"});
                break;
            case "emoji5": case "emoji5n": case "emoji4":
                int n = q.optionSetType.equals("emoji4") ? 4 : 5;
                for (int i = 0; i < n; i++) out.add(new String[]{"Face " + (i + 1), String.valueOf(i)});
                break;
            default:
                OptionSet os = s.optionSet(q.optionSetId);
                if (os != null) for (Option o : os.options) out.add(new String[]{Model.tr(o.title, lang), String.valueOf(o.point)});
        }
        return out;
    }
}
