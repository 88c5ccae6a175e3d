/*
 * The /api calls of the stand-in for the Engine Manager app's backend server (for local runs and
 * tests): engines, parts, budget, quotes, events, comments, collaborators, users and airports,
 * answered from and recorded into Backend.data.
 */
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Api {
    /** The keys of an engine's detail, all always sent. */
    private static final String[] ENGINE_KEYS = {"id", "esn", "build", "utilization", "minCR", "limiter", "nextSVYear",
            "tsn", "csn", "mroCompanyId", "onWingPosition", "updatedAt", "lastSV", "nextSVQuarter", "tailNumber", "owner",
            "mro", "leaseStart", "leaseEnd", "fleetEngineLocation", "engineType", "engineVariant", "engineVariantId"};

    private final Backend backend;

    Api(Backend backend) {
        this.backend = backend;
    }

    Reply handle(String method, String path, Map<String, String> q, String auth, String body) throws JSONException {
        JSONObject user = backend.userForBearer(auth);
        switch (path) {
            case "/api/users":
                if (!method.equals("GET")) return http(405);
                if ("true".equals(q.get("currentUser"))) {
                    // The app reads the HTTP code here.
                    return user == null ? http(401) : ok(new JSONArray().put(publicUser(user)));
                }
                if (user == null) return status(401);
                if (!has(user, "VIEW_EM_EVENT")) return status(403);
                if (q.containsKey("companyId")) return companyUsers(user, q);
                if (q.containsKey("userId")) return oneUser(user, q);
                return status(400);
            case "/api/fleets/collaborators/hascollaborators":
                if (!method.equals("GET")) return http(405);
                if (user == null) return http(401);
                return new Reply(200, Backend.envelope(200, new JSONArray()).put("message", user.optString("message", "")));
            case "/api/airports/recent":
                if (!method.equals("GET")) return http(405);
                if (user == null) return status(401);
                return ok(new JSONArray().put(backend.data.getInt("airportsUpdatedAt")));
            case "/api/airports":
                if (!method.equals("GET")) return http(405);
                if (user == null) return status(401);
                return airports();
            default:
                break;
        }
        if (user == null) return status(401);
        if (!has(user, "VIEW_EM_EVENT")) return status(403);
        switch (method + " " + path) {
            case "GET /api/fleets/engines": return engines(user, q);
            case "GET /api/fleets/engines/parts": return engineRows(user, intParam(q, "fleetEngineId"), "parts");
            case "GET /api/fleets/engines/budget": return engineRows(user, intParam(q, "engineId"), "budgetLines");
            case "PUT /api/inventory/quote": return quote(user, q);
            case "GET /api/fleets/collaborators/external": return external(user, q);
            case "GET /api/fleets/engines/events": return events(user, q);
            case "POST /api/fleets/engines/events": return newEvent(user, body);
            case "PUT /api/fleets/engines/events": return resolve(user, body);
            case "GET /api/fleets/engines/events/comments": return comments(user, q);
            case "POST /api/fleets/engines/events/comments": return newComment(user, body);
            default: return http(404);
        }
    }

    // ---- replies ----

    private static Reply ok(JSONArray details) {
        return new Reply(200, Backend.envelope(200, details));
    }

    /** HTTP 200 carrying an error status, as the app expects on /api. */
    private static Reply status(int status) {
        return new Reply(200, Backend.envelope(status, new JSONArray()));
    }

    /** An error in the HTTP code too, for calls where the app reads that. */
    private static Reply http(int status) {
        return new Reply(status, Backend.envelope(status, new JSONArray()));
    }

    // ---- lookups ----

    private JSONArray table(String name) throws JSONException {
        return backend.data.getJSONArray(name);
    }

    static JSONObject byId(JSONArray rows, int id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optInt("id", Integer.MIN_VALUE) == id) return row;
        }
        return null;
    }

    private List<JSONObject> where(String name, String key, int value) throws JSONException {
        JSONArray rows = table(name);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!row.isNull(key) && row.optInt(key, Integer.MIN_VALUE) == value) out.add(row);
        }
        return out;
    }

    private static boolean has(JSONObject user, String authority) throws JSONException {
        JSONArray a = user.getJSONArray("authAuthorities");
        for (int i = 0; i < a.length(); i++) {
            if (authority.equals(a.getString(i))) return true;
        }
        return false;
    }

    private static boolean hasRole(JSONObject user, int role) throws JSONException {
        JSONArray roles = user.getJSONArray("authRoleIds");
        for (int i = 0; i < roles.length(); i++) {
            if (roles.getInt(i) == role) return true;
        }
        return false;
    }

    /** The user's highest role among 5-8 (0 without one). */
    private static int maxRole(JSONObject user) throws JSONException {
        int max = 0;
        JSONArray roles = user.getJSONArray("authRoleIds");
        for (int i = 0; i < roles.length(); i++) {
            int role = roles.getInt(i);
            if (role >= 5 && role <= 8) max = Math.max(max, role);
        }
        return max;
    }

    /** A query parameter as an int, or null when missing or not a number. */
    private static Integer intParam(Map<String, String> q, String name) {
        try {
            return Integer.valueOf(q.get(name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A body member as an int, or null when missing, null or not an integer. */
    private static Integer intMember(JSONObject o, String name) {
        Object v = o.opt(name);
        if (v instanceof Integer || v instanceof Long) return ((Number) v).intValue();
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return ((Double) v).intValue();
        return null;
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject copy(JSONObject row, String... leaveOut) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray names = row.names();
        outer:
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.getString(i);
            for (String skip : leaveOut) if (skip.equals(key)) continue outer;
            out.put(key, row.get(key));
        }
        return out;
    }

    private static JSONArray sorted(List<JSONObject> rows, Comparator<JSONObject> order) {
        rows.sort(order);
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) out.put(row);
        return out;
    }

    private static Comparator<JSONObject> byInt(String key) {
        return Comparator.comparingInt(o -> o.optInt(key, Integer.MAX_VALUE));
    }

    // ---- users and collaborators ----

    private static JSONObject publicUser(JSONObject u) throws JSONException {
        return copy(u, "password", "message");
    }

    /** Internal collaborators: the company's users other than the caller. */
    private Reply companyUsers(JSONObject user, Map<String, String> q) throws JSONException {
        Integer companyId = intParam(q, "companyId");
        if (companyId == null) return status(400);
        if (companyId != user.getInt("companyId")) return status(403);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : where("users", "companyId", companyId)) {
            if (u.getInt("id") != user.getInt("id")) out.add(publicUser(u));
        }
        return ok(sorted(out, byInt("id")));
    }

    /** One user: the caller, one of the caller's company or an external collaborator of it. */
    private Reply oneUser(JSONObject user, Map<String, String> q) throws JSONException {
        Integer userId = intParam(q, "userId");
        if (userId == null) return status(400);
        JSONObject target = byId(table("users"), userId);
        if (target == null) return status(404);
        int companyId = user.getInt("companyId");
        boolean visible = target.getInt("companyId") == companyId;
        for (JSONObject c : where("externalCollaborators", "companyId", companyId)) {
            if (c.getInt("userId") == userId) visible = true;
        }
        return visible ? ok(new JSONArray().put(publicUser(target))) : status(403);
    }

    private Reply external(JSONObject user, Map<String, String> q) throws JSONException {
        Integer companyId = intParam(q, "companyId");
        if (companyId == null) return status(400);
        if (companyId != user.getInt("companyId")) return status(403);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : where("externalCollaborators", "companyId", companyId)) {
            JSONObject u = byId(table("users"), c.getInt("userId"));
            JSONObject row = copy(c);
            row.put("userFirstName", u == null ? JSONObject.NULL : u.get("firstName"));
            row.put("userLastName", u == null ? JSONObject.NULL : u.get("lastName"));
            row.put("email", u == null ? JSONObject.NULL : u.get("email"));
            out.add(row);
        }
        return ok(sorted(out, byInt("id")));
    }

    // ---- airports ----

    private Reply airports() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray rows = table("airports");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject a = rows.getJSONObject(i);
            out.put(new JSONObject().put("id", a.getInt("id")).put("name", a.getString("name")));
        }
        return ok(out);
    }

    // ---- engines, parts, budget, quotes ----

    /** The engine with this id if the caller's company holds it; else the reply to send. */
    private Object engineFor(JSONObject user, Integer engineId) throws JSONException {
        if (engineId == null) return status(400);
        JSONObject engine = byId(table("engines"), engineId);
        if (engine == null) return status(404);
        if (engine.getInt("companyId") != user.getInt("companyId")) return status(403);
        return engine;
    }

    private static JSONObject engineDetail(JSONObject engine) throws JSONException {
        JSONObject out = copy(engine);
        for (String key : ENGINE_KEYS) {
            if (!out.has(key)) out.put(key, JSONObject.NULL);
        }
        return out;
    }

    private Reply engines(JSONObject user, Map<String, String> q) throws JSONException {
        Integer companyId = intParam(q, "companyId");
        if (companyId == null) return status(400);
        if (companyId != user.getInt("companyId")) return status(403);
        if (q.containsKey("fleetEngineId")) {
            Object e = engineFor(user, intParam(q, "fleetEngineId"));
            if (e instanceof Reply) return (Reply) e;
            return ok(new JSONArray().put(engineDetail((JSONObject) e)));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : where("engines", "companyId", companyId)) out.add(engineDetail(e));
        return ok(sorted(out, byInt("id")));
    }

    /** The rows of a per-engine table (parts, budget lines) for an engine of the caller's. */
    private Reply engineRows(JSONObject user, Integer engineId, String table) throws JSONException {
        Object e = engineFor(user, engineId);
        if (e instanceof Reply) return (Reply) e;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : where(table, "fleetEngineId", ((JSONObject) e).getInt("id"))) out.add(copy(row));
        return ok(sorted(out, byInt("descriptionOrder").thenComparing(byInt("id"))));
    }

    /** Records a quote request for an inventory item of the given engine variant. */
    private Reply quote(JSONObject user, Map<String, String> q) throws JSONException {
        Integer inventoryId = intParam(q, "inventoryId");
        Integer variantId = intParam(q, "engineVariantId");
        if (inventoryId == null || variantId == null) return status(400);
        JSONObject item = byId(table("inventory"), inventoryId);
        if (item == null) return status(404);
        if (item.getInt("engineVariantId") != variantId) return status(400);
        JSONArray log = table("quoteRequests");
        JSONObject request = new JSONObject()
                .put("id", log.length() + 1)
                .put("inventoryId", inventoryId)
                .put("engineVariantId", variantId)
                .put("userId", user.getInt("id"))
                .put("companyId", user.getInt("companyId"))
                .put("createdAt", Backend.now());
        log.put(request);
        return ok(new JSONArray().put(request));
    }

    // ---- events and comments ----

    private JSONObject eventView(JSONObject ev) throws JSONException {
        JSONObject out = copy(ev);
        JSONObject engine = byId(table("engines"), ev.getInt("fleetEngineId"));
        JSONObject airport = byId(table("airports"), ev.getInt("airportId"));
        JSONObject type = byId(table("eventTypes"), ev.getInt("fleetEngineEventTypeId"));
        JSONObject reporter = byId(table("users"), ev.getInt("userId"));
        out.put("companyId", engine == null ? JSONObject.NULL : engine.get("companyId"));
        out.put("esn", engine == null ? JSONObject.NULL : engine.get("esn"));
        out.put("airport", airport == null ? "" : airport.getString("name"));
        out.put("fleetEngineEventType", type == null ? "" : type.getString("name"));
        out.put("userFirstName", reporter == null ? JSONObject.NULL : reporter.get("firstName"));
        out.put("userLastName", reporter == null ? JSONObject.NULL : reporter.get("lastName"));
        if (out.isNull("notes")) out.put("notes", "");
        return out;
    }

    private int eventCompany(JSONObject ev) throws JSONException {
        JSONObject engine = byId(table("engines"), ev.getInt("fleetEngineId"));
        return engine == null ? 0 : engine.getInt("companyId");
    }

    /** The event with this id if it is of the caller's company; else the reply to send. */
    private Object eventFor(JSONObject user, Integer eventId) throws JSONException {
        if (eventId == null) return status(400);
        JSONObject ev = byId(table("events"), eventId);
        if (ev == null) return status(404);
        if (eventCompany(ev) != user.getInt("companyId")) return status(403);
        return ev;
    }

    private Reply events(JSONObject user, Map<String, String> q) throws JSONException {
        if (q.containsKey("fleetEngineEventId")) {
            Object ev = eventFor(user, intParam(q, "fleetEngineEventId"));
            if (ev instanceof Reply) return (Reply) ev;
            return ok(new JSONArray().put(eventView((JSONObject) ev)));
        }
        Integer companyId = intParam(q, "companyId");
        if (companyId == null) return status(400);
        if (companyId != user.getInt("companyId")) return status(403);
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = table("events");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject ev = rows.getJSONObject(i);
            if (eventCompany(ev) == companyId) out.add(eventView(ev));
        }
        return ok(sorted(out, byInt("id")));
    }

    private Reply newEvent(JSONObject user, String body) throws JSONException {
        if (!has(user, "EDIT_EM_EVENT")) return status(403);
        JSONObject in = parse(body);
        if (in == null) return status(400);
        Integer engineId = intMember(in, "fleetEngineId");
        Integer airportId = intMember(in, "airportId");
        Integer typeId = intMember(in, "fleetEngineEventTypeId");
        Object engine = engineFor(user, engineId);
        if (engine instanceof Reply) return (Reply) engine;
        if (airportId == null || byId(table("airports"), airportId) == null) return status(400);
        if (typeId == null || byId(table("eventTypes"), typeId) == null) return status(400);
        int reporter = reporterId(user, intMember(in, "userId"));
        JSONArray rows = table("events");
        int now = Backend.now();
        JSONObject ev = new JSONObject()
                .put("id", nextId(rows))
                .put("fleetEngineId", engineId)
                .put("fleetEngineEventTypeId", typeId)
                .put("airportId", airportId)
                .put("userId", reporter)
                .put("removed", in.optBoolean("removed", false))
                .put("resolved", false)
                .put("notes", in.isNull("notes") ? "" : in.getString("notes"))
                .put("createdAt", now)
                .put("updatedAt", now);
        rows.put(ev);
        return ok(new JSONArray().put(eventView(ev)));
    }

    private Reply resolve(JSONObject user, String body) throws JSONException {
        if (!has(user, "EDIT_EM_EVENT")) return status(403);
        JSONObject in = parse(body);
        if (in == null || !(in.opt("resolved") instanceof Boolean)) return status(400);
        Object ev = eventFor(user, intMember(in, "id"));
        if (ev instanceof Reply) return (Reply) ev;
        JSONObject event = (JSONObject) ev;
        event.put("resolved", in.getBoolean("resolved"));
        event.put("updatedAt", Backend.now());
        return ok(new JSONArray().put(eventView(event)));
    }

    private Reply comments(JSONObject user, Map<String, String> q) throws JSONException {
        Object ev = eventFor(user, intParam(q, "fleetEngineEventId"));
        if (ev instanceof Reply) return (Reply) ev;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : where("comments", "fleetEngineEventId", ((JSONObject) ev).getInt("id"))) out.add(commentView(c));
        return ok(sorted(out, byInt("createdAt").thenComparing(byInt("id"))));
    }

    private JSONObject commentView(JSONObject c) throws JSONException {
        JSONObject out = copy(c);
        JSONObject author = byId(table("users"), c.getInt("userId"));
        out.put("userFirstName", author == null ? JSONObject.NULL : author.get("firstName"));
        out.put("userLastName", author == null ? JSONObject.NULL : author.get("lastName"));
        return out;
    }

    private Reply newComment(JSONObject user, String body) throws JSONException {
        if (!has(user, "EDIT_EM_EVENT")) return status(403);
        JSONObject in = parse(body);
        if (in == null || !in.has("comment")) return status(400);
        Object ev = eventFor(user, intMember(in, "fleetEngineEventId"));
        if (ev instanceof Reply) return (Reply) ev;
        int authorId = reporterId(user, intMember(in, "userId"));
        JSONObject author = byId(table("users"), authorId);
        Integer role = intMember(in, "authRoleId");
        if (role == null || role < 5 || role > 8 || !hasRole(author, role)) role = maxRole(author);
        JSONArray rows = table("comments");
        JSONObject c = new JSONObject()
                .put("id", nextId(rows))
                .put("fleetEngineEventId", ((JSONObject) ev).getInt("id"))
                .put("userId", authorId)
                .put("authRoleId", role)
                .put("comment", in.isNull("comment") ? "" : in.getString("comment"))
                .put("createdAt", Backend.now());
        rows.put(c);
        return ok(new JSONArray().put(commentView(c)));
    }

    /** The body's userId when it names a user of the caller's company, else the caller. */
    private int reporterId(JSONObject user, Integer bodyUserId) throws JSONException {
        if (bodyUserId != null) {
            JSONObject u = byId(table("users"), bodyUserId);
            if (u != null && u.getInt("companyId") == user.getInt("companyId")) return bodyUserId;
        }
        return user.getInt("id");
    }

    private static int nextId(JSONArray rows) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).optInt("id", 0));
        return max + 1;
    }
}
