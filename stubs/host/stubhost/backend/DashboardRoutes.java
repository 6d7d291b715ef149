// Stand-in backend routes for the society set-up after sign-in and the dashboard (AuthSuccessDashboard,
// SelectDeviceStrategy, ServiceOptionsDashboard, ResidentLoader, GateLogUpdateService): society
// configuration, residents, helpers, skills, instructor batches, present guests, GTS scans, offline
// attendance sync and gate-log upload. Answers from, and records into, stubs/backend/data.json's store.
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardRoutes {

    private DashboardRoutes() {}

    public static void register() {
        Backend.route("service/society/admin/skill/list", req -> {
            JSONObject society = society(req.get("society_id"));
            if (society == null) return Backend.error("Unknown society");
            JSONArray out = new JSONArray();
            for (JSONObject s : rows("skills", req.get("society_id"))) out.put(new JSONObject().put("skill", s.getString("skill")));
            return Backend.ok(out);
        });
        // each row's entry_status is the card's access status, which the app keeps: GRANTED, or DENIED when blocked;
        // a helper registered after the phone fetched its list ("not_on_phone_list") is left out
        Backend.route("service/resident/get_maid_list", req -> {
            if (society(req.get("society_id")) == null) return Backend.error("Unknown society");
            JSONArray out = new JSONArray();
            for (JSONObject m : rows("maids", req.get("society_id"))) if (!m.optBoolean("not_on_phone_list")) out.put(new JSONObject(m.toString()));
            return Backend.ok(out);
        });
        Backend.route("service/resident/get_resident_list", req -> {
            JSONObject society = society(req.get("society_id"));
            if (society == null) return Backend.error("Unknown society");
            JSONArray users = new JSONArray();
            for (JSONObject r : rows("residents", req.get("society_id"))) {
                users.put(new JSONObject().put("name", r.optString("name")).put("email", r.optString("email"))
                        .put("address", r.optString("address")).put("mobile", r.optString("mobile"))
                        .put("landline", r.optString("landline")).put("comm_mode", r.optString("comm_mode"))
                        .put("address_string", r.optString("address_string")));
            }
            return Backend.ok(new JSONObject().put("jwt", society.optString("jwt"))
                    .put("user_data", users)
                    .put("feature_data", society.optJSONArray("feature_data"))
                    .put("tower_names", society.optJSONArray("tower_names")));
        });
        Backend.route("service/societies/configuration/details", req -> {
            JSONObject society = society(req.get("society_id"));
            if (society == null) return Backend.error("Unknown society");
            return Backend.ok(new JSONObject().put("society_id", society.getString("society_id"))
                    .put("society_name", society.optString("society_name"))
                    .put("blocks", society.optJSONArray("blocks"))
                    .put("tower_names", society.optJSONArray("tower_names"))
                    .put("feature_data", society.optJSONArray("feature_data"))
                    .put("jwt", society.optString("jwt")));
        });
        // service/societies/<id>/residents (ResidentLoader) and service/societies/<id>/gateLogs (GateLogUpdateService)
        Backend.route("service/societies/*", req -> {
            String[] parts = req.rest.split("/");
            if (parts.length == 2 && parts[1].equals("residents")) return residents(parts[0]);
            if (parts.length == 2 && parts[1].equals("gateLogs")) return gateLog(parts[0], req);
            return Backend.Reply.json(404, Backend.error("no such path: " + req.path));
        });
        Backend.route("service/society/instructor/get_details_of_instructor", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONArray all = d.optJSONArray("instructors");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject ins = all.getJSONObject(i);
                    if (ins.optString("mobile").equals(req.get("mobile")) && ins.optString("society_id").equals(req.get("society_id")))
                        return Backend.ok(ins.optJSONArray("slots"));
                }
                return Backend.ok(new JSONArray());
            }
        });
        Backend.route("service/society/update_gts", req -> {
            String qr = req.get("gts_qr_code");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject link = null;
                for (JSONObject l : rows("gts_links", req.get("society_id"))) if (l.optString("gts_qr_code").equals(qr)) link = l;
                if (link == null) return Backend.ok(new JSONArray());
                JSONObject resident = resident(req.get("society_id"), link.optString("resident_mobile"));
                Backend.list("gts_updates").put(new JSONObject().put("society_id", req.get("society_id"))
                        .put("gts_qr_code", qr).put("mobile", req.get("mobile", "")).put("role", req.get("role", ""))
                        .put("consumption", req.get("consumption", "")).put("time", System.currentTimeMillis()));
                JSONObject out = new JSONObject().put("gts_qr_code", qr);
                if (resident != null) {
                    out.put("customer_name", resident.optString("name")).put("customer_mobile", resident.optString("mobile"))
                            .put("customer_address", resident.optString("address_string"));
                }
                return Backend.ok(new JSONArray().put(out));
            }
        });
        Backend.route("services/current/guest/list", req -> {
            String societyId = req.get("society_id");
            JSONArray out = new JSONArray();
            JSONObject d = Backend.data();
            synchronized (d) {
                for (JSONObject g : rows("guests", societyId)) {
                    if (!g.optString("exit_timestamp").isEmpty()) continue;
                    JSONObject r = resident(societyId, g.optString("resident_mobile"));
                    out.put(new JSONObject().put("visit_id", g.optString("visit_id"))
                            .put("guest_name", g.optString("guest_name")).put("guest_mobile", g.optString("guest_mobile"))
                            .put("guest_type", g.optString("guest_type", "Guest"))
                            .put("vehicle_number", g.optString("vehicle_number"))
                            .put("entry_timestamp", g.optString("entry_timestamp"))
                            .put("customer_name", r == null ? "" : r.optString("name"))
                            .put("customer_address", r == null ? "" : r.optString("address_string"))
                            .put("customer_mobile", r == null ? g.optString("resident_mobile") : r.optString("mobile")));
                }
            }
            return Backend.ok(out);
        });
        Backend.route("service/maids/entry/sync", req -> {
            if (society(req.get("society_id")) == null) return Backend.error("Unknown society");
            JSONArray entries;
            try {
                entries = new JSONArray(req.get("array", "[]"));
            } catch (Exception e) {
                return Backend.error("array is not a JSON array");
            }
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONArray store = Backend.list("maid_entries");
                for (int i = 0; i < entries.length(); i++) {
                    Object e = entries.get(i);
                    JSONObject row = e instanceof JSONObject ? new JSONObject(e.toString()) : new JSONObject().put("value", e);
                    row.put("society_id", req.get("society_id")).put("synced_at", System.currentTimeMillis());
                    store.put(row);
                }
            }
            return new JSONObject().put("data", "success").put("count", entries.length());
        });
    }

    /** The society with this id, or null. */
    static JSONObject society(String id) {
        JSONObject d = Backend.data();
        synchronized (d) {
            return Backend.find("societies", "society_id", id);
        }
    }

    /** The rows of a top-level array that belong to a society. */
    static java.util.List<JSONObject> rows(String key, String societyId) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONArray a = d.optJSONArray(key);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && o.optString("society_id").equals(societyId)) out.add(o);
            }
        }
        return out;
    }

    static JSONObject resident(String societyId, String mobile) {
        for (JSONObject r : rows("residents", societyId)) if (r.optString("mobile").equals(mobile)) return r;
        return null;
    }

    private static Object residents(String societyId) throws Exception {
        if (society(societyId) == null) return Backend.error("Unknown society");
        JSONArray out = new JSONArray();
        for (JSONObject r : rows("residents", societyId)) {
            out.put(new JSONObject().put("email", r.optString("email")).put("firstname", r.optString("firstname"))
                    .put("lastname", r.optString("lastname")).put("shortId", r.optString("shortId"))
                    .put("role", r.optString("role")).put("mobile", r.optString("mobile"))
                    .put("vehicle", r.optJSONArray("vehicle") == null ? new JSONArray() : r.getJSONArray("vehicle")));
        }
        return Backend.ok(out);
    }

    /** Stores one gate entry and echoes its deviceSeq, which the app uses to delete its local copy. */
    private static Object gateLog(String societyId, Backend.Request req) throws Exception {
        // an entry for another or an unknown society, or without its device sequence, is not taken
        if (society(societyId) == null || !societyId.equals(req.get("societyId")) || !req.has("deviceSeq")
                || !req.has("accessType")) {
            return Backend.ok(new JSONArray());
        }
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONArray logs = Backend.list("gate_logs");
            JSONObject row = new JSONObject(req.form).put("id", logs.length() + 1).put("society_id", societyId);
            logs.put(row);
            System.out.println("[stub backend] gate log " + row.get("id") + " held: " + req.form);
            return Backend.ok(new JSONArray().put(new JSONObject().put("id", row.get("id"))
                    .put("deviceSeq", Long.parseLong(req.get("deviceSeq")))));
        }
    }
}
