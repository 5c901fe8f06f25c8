// Backend replacement (a stand-in for the app's server): the records it keeps in memory, as read from data.json.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plain records; field names map to the snake_case keys of data.json. */
public final class Model {
    private Model() {}

    /** The text for a language, else English, else any. */
    public static String tr(Map<String, String> texts, String lang) {
        if (texts == null || texts.isEmpty()) return "";
        if (texts.containsKey(lang)) return texts.get(lang);
        if (texts.containsKey("en")) return texts.get("en");
        return texts.values().iterator().next();
    }

    public static final class Company {
        public String name;
        public String logo;                                   // path under /api/, served by the backend
        public boolean hasSso;
        public Map<String, List<String>> versions = new HashMap<>();   // device -> accepted app versions
    }

    public static final class Department {
        public int id;
        public String name;
        public int parentId;                                  // 0 for the root
    }

    public static final class User {
        public int id;
        public String name;
        public String email;
        public String password;
        public String language = "en";
        public List<Integer> parents = new ArrayList<>();     // manager ids
        public int departmentId;
        public List<String> roles = new ArrayList<>();
        public String pushToken = "";

        public boolean isPower() { return roles.contains("ROLE_POWER_EMPLOYEE"); }
    }

    public static final class Cluster {
        public int id;
        public Map<String, String> name;
        public int benchmark;
        public boolean is360;
        public String cType = "";                             // personal, ees, department, mentor, meeting
        public String wizardCat = "";                         // skill, mentorBased or ""
        public boolean inWizard;
    }

    public static final class Dimension {
        public int id;
        public int clusterId;
        public Map<String, String> name;
        public int benchmark;
    }

    public static final class Question {
        public int id;
        public int dimensionId;
        public int clusterId;
        public Map<String, String> name;                      // short report label
        public Map<String, String> content;                   // the text asked
        public String optionSetType;                          // L5, L6_360, L4, yesno, emoji5, ...
        public int optionSetId;
    }

    public static final class Option {
        public Map<String, String> title;
        public int point;
    }

    public static final class OptionSet {
        public int id;
        public List<Option> options = new ArrayList<>();

        public int maxPoint() {
            int max = 0;
            for (Option o : options) max = Math.max(max, o.point);
            return max;
        }
    }

    public static final class CustomQuestion {
        public int id;
        public int creatorId;
        public Map<String, String> content;
        public JsonElement optionSet;                         // [{"point":1,"en":".."}] or {"freeText":true}
        public int parentId;

        public boolean freeText() {
            return optionSet == null || optionSet.isJsonObject();
        }

        public int maxPoint() {
            int max = 0;
            if (!freeText())
                for (JsonElement o : optionSet.getAsJsonArray())
                    max = Math.max(max, ((JsonObject) o).get("point").getAsInt());
            return max;
        }
    }

    /** A feedback request or campaign. */
    public static final class Feedback {
        public int id;
        public String kind;                                   // default, give, meeting, training, question
        public int creatorId;
        public List<Integer> clusterIds = new ArrayList<>();
        public int questionId;                                // custom question, kind "question"
        public int evaluatedPersonId;                         // 0 for corporate, meeting, training
        public List<Integer> departments = new ArrayList<>(); // corporate target departments
        public List<Integer> users = new ArrayList<>();       // to_who.users
        public int type360;
        public String meetingName = "";
        public String trainingName = "";
        public String accessCode = "";
        public String sendDate;
        public String expireDate;
        public boolean isGive;
        public int confirmerId;                               // 0 = needs no confirmation
        public Boolean isConfirmed;                           // null = not decided yet
        public String correctionNote = "";
        public boolean editRulePassed;                        // true while results are withheld
        public int statu;

        public boolean expired() { return Dates.parse(expireDate).isBefore(Dates.today()); }

        /** Results may be shown: closed or no longer editable. */
        public boolean released() { return expired() || !editRulePassed; }

        /** Tasks may be handed out: no confirmation needed, or confirmed. */
        public boolean confirmed() { return confirmerId == 0 || Boolean.TRUE.equals(isConfirmed); }

        public boolean corporate() { return !departments.isEmpty(); }

        /** History "type": 3 for meetings and trainings. */
        public int historyType() { return kind.equals("meeting") || kind.equals("training") ? 3 : 1; }
    }

    /** One person's assignment to one feedback or 360 participation. */
    public static final class Answer {
        public int id;
        public int feedbackId;                                // 0 for 360 answers
        public int process360Id;                              // participation id, 0 otherwise
        public int userId;                                    // who answers
        public int evaluatedPersonId;
        public int type;                                      // 1 evaluate, 6 meeting/training, 7 360
        public String answerDate = "";                        // "" until answered
        public Map<String, JsonElement> values = new HashMap<>();   // question id -> value
        public int statu;

        public boolean answered() { return answerDate != null && !answerDate.isEmpty(); }
    }

    /** A 360 process definition. */
    public static final class Process360 {
        public int id;
        public String name;
        public String dateCreated;
        public List<Integer> clusterIds = new ArrayList<>();
        public List<String> parameters = new ArrayList<>();   // "103" = merged peers and others
        public int assessorMin;
        public int assessorMax;
        public boolean is180;
        public int assessorLimit;                             // how many people one assessor may evaluate
    }

    /** A person's participation in a 360 process (the "process360" id). */
    public static final class Participant {
        public int id;
        public int processId;
        public int userId;
        public int processStatus;                             // 2 choose, 3 evaluate, 4 closed, 5 report ready
        public String status = "1";                           // "1" = may still choose
        public List<Integer> predefined = new ArrayList<>();
        public List<Integer> selected = new ArrayList<>();
        public Boolean isConfirmed;                           // manager's approval of the assessors
        public String correctionNote = "";
    }

    public static final class OtherReport {
        public int id;
        public Map<String, String> name;
        public String media;                                  // pdf or html
        public boolean needsDepartment;
    }
}
