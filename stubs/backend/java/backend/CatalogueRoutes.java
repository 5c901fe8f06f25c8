// Backend replacement (a stand-in for the app's server): the client catalogue of clusters, dimensions, questions and option sets.
package backend;

import backend.Model.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class CatalogueRoutes {
    private CatalogueRoutes() {}

    static void register(Router r) {
        r.get("cluster/client/all", CatalogueRoutes::all);
    }

    /** One flat array, names in the user's language; option sets last (their ids are a range of their own). */
    static Reply all(Req q) {
        String lang = q.lang();
        JsonArray out = new JsonArray();
        for (Cluster c : q.s.clusters) {
            JsonObject o = item(c.id, "c", Model.tr(c.name, lang));
            o.addProperty("benchmark", c.benchmark);
            o.addProperty("is360", c.is360);
            o.addProperty("c_type", c.cType);
            out.add(o);
        }
        for (Dimension d : q.s.dimensions) {
            JsonObject o = item(d.id, "d", Model.tr(d.name, lang));
            o.addProperty("benchmark", d.benchmark);
            o.addProperty("cluster_id", d.clusterId);
            out.add(o);
        }
        for (Question x : q.s.questions) {
            JsonObject o = item(x.id, "q", Model.tr(x.name, lang));
            o.addProperty("cluster_id", x.clusterId);
            o.addProperty("dimension_id", x.dimensionId);
            out.add(o);
        }
        for (OptionSet os : q.s.optionSets) {
            JsonObject o = new JsonObject();
            o.addProperty("id", os.id);
            o.addProperty("type", "o");
            JsonArray options = new JsonArray();
            for (Option op : os.options) {
                JsonObject j = new JsonObject();
                j.addProperty("title", Model.tr(op.title, lang));
                j.addProperty("point", op.point);
                options.add(j);
            }
            o.add("options", options);
            out.add(o);
        }
        return Reply.json(out);
    }

    private static JsonObject item(int id, String type, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("name", name);
        return o;
    }
}
