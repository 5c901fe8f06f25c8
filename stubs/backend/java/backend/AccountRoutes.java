// Backend replacement (a stand-in for the app's server): the signed-in user's routes: push token, user info, state, language.
package backend;

import backend.Model.Participant;
import backend.Model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class AccountRoutes {
    private AccountRoutes() {}

    static void register(Router r) {
        r.post("autz/pushtoken", AccountRoutes::pushToken);
        r.get("autz", AccountRoutes::user);
        r.get("autz/v2/state", AccountRoutes::state);
        r.patch("user/{userId}/changelanguage", AccountRoutes::language);
    }

    /** Stores the device's push token. */
    static Reply pushToken(Req q) {
        q.me.pushToken = q.str("push_token");
        return Reply.noContent();
    }

    /** Who the token belongs to. */
    static Reply user(Req q) {
        User u = q.me;
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.add("parents", ids(u.parents));
        if (q.s.department(u.departmentId) != null) o.addProperty("department_id", u.departmentId);
        else o.addProperty("department_id", "");
        o.addProperty("department_name", q.s.departmentName(u.departmentId));
        JsonObject company = new JsonObject();
        company.addProperty("name", q.s.company.name);
        o.add("company_object", company);
        JsonArray roles = new JsonArray();
        u.roles.forEach(roles::add);
        o.add("roles", roles);
        o.addProperty("language", u.language);
        o.addProperty("push_token", u.pushToken);
        return Reply.json(o);
    }

    /** Open 360 step, 180 naming, 360 menu, and the number of pending tasks. */
    static Reply state(Req q) {
        boolean open = false, show = false, is180 = false;
        for (Participant p : q.s.participants) {
            boolean mine = p.userId == q.me.id;
            if (mine || q.s.isSubordinate(q.me.id, p.userId)) {
                show = true;
                is180 |= q.s.process(p.processId).is180;
            }
            if (mine && p.processStatus < 4) open = true;
        }
        JsonObject o = new JsonObject();
        o.addProperty("openProcess", open);
        o.addProperty("is180", is180);
        o.addProperty("showProcess", show);
        o.addProperty("pendingTaskCount", q.s.pendingFor(q.me).size());
        return Reply.json(o);
    }

    /** The user's language, one of the seed's codes. */
    static Reply language(Req q) {
        if (q.id("userId") != q.me.id) return Reply.status(403);
        String lang = q.str("language");
        if (!q.s.languages.contains(lang)) return Reply.status(400);
        q.me.language = lang;
        return Reply.noContent();
    }

    static JsonArray ids(Iterable<Integer> ids) {
        JsonArray a = new JsonArray();
        ids.forEach(a::add);
        return a;
    }
}
