// Backend replacement (a stand-in for the app's server): people search and a manager's team.
package backend;

import backend.Model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

final class PeopleRoutes {
    private PeopleRoutes() {}

    static void register(Router r) {
        r.post("search/sub", PeopleRoutes::searchSub);
        r.post("search/{type}", PeopleRoutes::searchUser);
        r.get("user/{userId}/subs", PeopleRoutes::subs);
    }

    /** Everyone but me whose name or e-mail contains q (3+ characters); 404 for no hits. */
    static Reply searchUser(Req q) {
        if (!q.param("type").equals("user")) return Reply.status(404);
        return hits(q, q.s.users);
    }

    /** The same within the people below me. */
    static Reply searchSub(Req q) {
        return hits(q, q.s.subordinates(q.me.id));
    }

    private static Reply hits(Req q, List<User> among) {
        String text = q.str("q").trim().toLowerCase(Locale.ROOT);
        if (text.length() < 3) return Reply.status(400);
        JsonArray out = new JsonArray();
        for (User u : among)
            if (u.id != q.me.id && (u.name.toLowerCase(Locale.ROOT).contains(text) || u.email.toLowerCase(Locale.ROOT).contains(text)))
                out.add(q.s.person(u));
        return out.size() == 0 ? Reply.status(404) : Reply.json(out);
    }

    /** The direct reports of me or of someone below me. */
    static Reply subs(Req q) {
        User boss = ReportRoutes.viewableUser(q, q.id("userId"));
        JsonArray sub = new JsonArray();
        for (User u : q.s.directReports(boss.id)) sub.add(q.s.person(u));
        JsonObject o = new JsonObject();
        o.add("sub", sub);
        return Reply.json(o);
    }
}
