// Stand-in backend routes for the gate scanners: a scanned maid pass, vehicle pass, guest QR or
// pedestrian QR is checked against the store and the scan is logged ("scan_logs"). The store's
// "scan_passes" hold each pass's validity (qr_code, kind maid/vehicle/guest/pedestrian, society_id,
// valid_till yyyy-MM-dd, and what it refers to: a "maids" row by maid_qr, a resident vehicle by
// registration_no, a "guests" row by visit_id); a QR linked to a visit ("qr_links") counts too.
// A pass that is unknown (404) or expired (403) is refused with an empty body: the app's
// AsyncHttpPost then hands null to the screen, which is how the scanners show DenyAccess.
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ScanRoutes {

    private ScanRoutes() {}

    /**
     * A refused scan gets only a status code with an empty body, so no reason text reaches the
     * app. An expired pass also gets a scan_logs row, but an unknown one gets none.
     */
    static final Backend.Reply UNKNOWN = new Backend.Reply(404, "application/json", new byte[0]);
    static final Backend.Reply EXPIRED = new Backend.Reply(403, "application/json", new byte[0]);

    public static void register() {
        Backend.route("service/maids/pass/validate", req -> {
            String code = req.get("maid_qr_code", "");
            JSONObject maid = maid(req.get("society_id"), code);
            if (maid == null) return UNKNOWN;
            if (!valid(pass(req.get("society_id"), maid.getString("maid_qr")))) return refuse(req, code, "maid", "EXPIRED");
            log(req, code, "maid", "ACCESS_GRANTED");
            // the older "[maid..." cards get the helper's details, the others the entry/exit word
            if (!code.startsWith("[maid")) return Backend.ok(isExit(req) ? "successful_exit" : "successful_entry");
            JSONArray employers = new JSONArray();
            for (String address : maid.optString("works_at").split(",\\s*")) {
                for (JSONObject r : DashboardRoutes.rows("residents", req.get("society_id"))) {
                    if (r.optString("address").equals(address)) employers.put(new JSONObject().put("society_id", r.getString("society_id"))
                            .put("customer_name", r.optString("name")).put("customer_address", address).put("customer_email", r.optString("email")));
                }
            }
            JSONArray rwa = new JSONArray();
            JSONArray users = Backend.data().optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                if (users.getJSONObject(i).optString("role").equals("rwa_support")) rwa.put(new JSONObject().put("email", users.getJSONObject(i).optString("email")));
            }
            // Profession falls back to the fixed word "Helper" when the maids row has none.
            // entry_status is always "GRANTED" on this path.
            return Backend.ok(new JSONObject().put("maid_name", maid.optString("maid_name")).put("profession", maid.optString("profession", "Helper"))
                    .put("maid_picture_url", maid.optString("maid_pic_url")).put("entry_status", "GRANTED")
                    .put("resident_associated_with", employers).put("rwa_user_details", rwa));
        });

        Backend.route("service/resident/get_vehicle_list", req -> {
            if (DashboardRoutes.society(req.get("society_id")) == null) return Backend.error("Unknown society");
            JSONArray out = new JSONArray();
            for (JSONObject p : DashboardRoutes.rows("scan_passes", req.get("society_id"))) {
                if (!p.optString("kind").equals("vehicle") || !valid(p)) continue;
                JSONObject owner = owner(req.get("society_id"), p.optString("registration_no"));
                out.put(new JSONObject().put("registration_no", p.optString("registration_no")).put("qr_code", p.getString("qr_code"))
                        .put("name", owner == null ? "" : owner.optString("name")).put("mobile", owner == null ? "" : owner.optString("mobile"))
                        .put("address", owner == null ? "" : owner.optString("address")));
            }
            return Backend.ok(new JSONObject().put("vehicle_details", out));
        });

        Backend.route("service/resident/vehicle/entry/validate", req -> {
            String code = req.get("qr_code", "");
            JSONObject p = pass(req.get("society_id"), code);
            if (p == null || !p.optString("kind").equals("vehicle")) return UNKNOWN;
            if (!valid(p)) return refuse(req, code, "vehicle", "EXPIRED");
            log(req, code, "vehicle", "ACCESS_GRANTED");
            JSONObject owner = owner(req.get("society_id"), p.optString("registration_no"));
            return Backend.ok(new JSONObject().put("registration_no", p.optString("registration_no"))
                    .put("name", owner == null ? "" : owner.optString("name")).put("address", owner == null ? "" : owner.optString("address"))
                    .put("vehicle_image", "https://media.example/folder/" + p.optString("registration_no") + ".jpg")
                    .put("vehicle_type", p.optString("vehicle_type", "car")));
        });

        Backend.route("service/guest/validate", req -> {
            String code = req.get("visit_id", "");
            JSONObject p = pass(req.get("society_id"), code);
            JSONObject guest = p == null ? Backend.find("guests", "visit_id", code) : Backend.find("guests", "visit_id", p.optString("visit_id"));
            if (guest == null || !guest.optString("society_id").equals(req.get("society_id"))) return UNKNOWN;
            if (p != null && !valid(p)) return refuse(req, code, "guest", "EXPIRED");
            log(req, code, "guest", "ACCESS_GRANTED");
            JSONObject host = null;
            for (JSONObject r : DashboardRoutes.rows("residents", req.get("society_id"))) if (r.optString("mobile").equals(guest.optString("resident_mobile"))) host = r;
            return Backend.ok(new JSONObject().put("guest_name", guest.optString("guest_name")).put("guest_mobile", guest.optString("guest_mobile"))
                    .put("vehicle_number", guest.optString("vehicle_number", "NA"))
                    .put("customer_name", host == null ? "" : host.optString("name")).put("customer_address", host == null ? "" : host.optString("address"))
                    .put("customer_email", host == null ? "" : host.optString("email")).put("customer_mobile", guest.optString("resident_mobile")));
        });

        Backend.route("services/karyakarta/pedestrian/qr/verify_at_access_points", req -> {
            String code = req.get("qr_code", "");
            JSONObject p = pass(req.get("society_id"), code);
            if (p == null) {
                JSONObject link = Backend.find("qr_links", "qr_code", code);
                JSONObject visit = link == null ? null : Backend.find("unknown_visits", "visit_id", link.optString("visit_id"));
                if (visit == null || visit.has("exit_time") || visit.optString("approval_state").startsWith("disapproved")) return UNKNOWN;
            } else if (!valid(p)) {
                return refuse(req, code, "pedestrian", "EXPIRED");
            }
            log(req, code, "pedestrian", "ACCESS_GRANTED");
            // A granted pedestrian scan answers only the fixed word "granted", whether it matched
            // a scan_passes row or a visit linked through qr_links.
            return Backend.ok("granted");
        });

        Backend.route("services/link/visit_id_to_qr", req -> {
            if (!req.has("visit_id") || !req.has("qr_code")) return Backend.error("visit_id and qr_code are required");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject link = Backend.find("qr_links", "qr_code", req.get("qr_code"));
                if (link == null) Backend.list("qr_links").put(link = new JSONObject().put("qr_code", req.get("qr_code")));
                link.put("visit_id", req.get("visit_id")).put("society_id", req.get("society_id", "")).put("linked_at", now());
                System.out.println("[stub backend] link held: " + link);
                return Backend.ok(link);
            }
        });

        Backend.route("service/maids/pass/tag_with_resident", req -> {
            String code = req.get("maid_qr_code", "");
            // The only check is that the code contains "maid". A tag is stored even when no maids
            // row matches; the answer then asks the guard for the helper's details.
            if (!code.contains("maid")) return Backend.error("Not a helper pass");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject maid = maid(req.get("society_id"), code);
                JSONObject tag = new JSONObject().put("maid_qr", code).put("society_id", req.get("society_id"))
                        .put("resident_email", req.get("resident_email", "")).put("customer_address", req.get("customer_address", ""))
                        .put("customer_name", req.get("customer_name", "")).put("tagged_at", now());
                Backend.list("maid_tags").put(tag);
                // a pass the society does not know yet needs the helper's name and mobile from the guard
                return Backend.ok(new JSONObject().put("bPromptForQuestion", maid == null || maid.optString("maid_name").isEmpty()));
            }
        });
    }

    /** The "maids" row for a scanned code ("maid-0001" or the older "[maid-0001]"), or null. */
    static JSONObject maid(String societyId, String code) {
        String key = code.replaceAll("^\\[|\\]$", "");
        for (JSONObject m : DashboardRoutes.rows("maids", societyId)) if (m.optString("maid_qr").equals(key)) return m;
        return null;
    }

    static JSONObject pass(String societyId, String code) {
        String key = code == null ? "" : code.replaceAll("^\\[|\\]$", "");
        for (JSONObject p : DashboardRoutes.rows("scan_passes", societyId)) if (p.optString("qr_code").equals(key)) return p;
        return null;
    }

    /** A pass without a row is valid (helpers registered later have none); else until valid_till. */
    static boolean valid(JSONObject pass) {
        // Validity compares yyyy-MM-dd text with today's date in the host's default time zone, so
        // a pass stays valid through its valid_till day. A row without valid_till counts as valid
        // through the "9999-12-31" default.
        return pass == null || pass.optString("valid_till", "9999-12-31").compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())) >= 0;
    }

    static JSONObject owner(String societyId, String registrationNo) throws Exception {
        for (JSONObject r : DashboardRoutes.rows("residents", societyId)) {
            JSONArray vs = r.optJSONArray("vehicle");
            for (int i = 0; vs != null && i < vs.length(); i++) {
                if (vs.getJSONObject(i).optString("registration_no").equalsIgnoreCase(registrationNo)) return r;
            }
        }
        return null;
    }

    static boolean isExit(Backend.Request req) {
        String t = req.get("scan_type", "") + " " + req.get("button_pressed", "");
        return t.contains("Exit") || t.contains("exit_scan");
    }

    static Backend.Reply refuse(Backend.Request req, String code, String kind, String result) throws Exception {
        log(req, code, kind, result);
        return EXPIRED;
    }

    static void log(Backend.Request req, String code, String kind, String result) throws Exception {
        JSONObject d = Backend.data();
        synchronized (d) {
            Backend.list("scan_logs").put(new JSONObject().put("society_id", req.get("society_id", "")).put("qr_code", code)
                    .put("kind", kind).put("result", result).put("scan_type", req.get("scan_type", ""))
                    .put("scan_location", req.get("scan_location", "")).put("automatic", req.get("automatic_scan_flag", "no"))
                    .put("time", now()));
        }
        System.out.println("[stub backend] " + kind + " pass " + code + ": " + result);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
